package app.barcode.scanner;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import resource.ManagedResource;

import tasks.ResultTask;

import image.InputImage;

import barcode.ScanResult;

import java.io.Closeable;
import java.util.List;

/**
 * Interface for client-calling code of this library. Instances are obtained through
 * {@link ScannerProvider#getScanner()}. The scanner is closed when its lifecycle is destroyed.
 */
public interface BarcodeScanner extends Closeable, LifecycleObserver, ManagedResource {
   /**
    * Processes one image per call and returns a task that yields the list of scan results.
    */
   ResultTask<List<ScanResult>> process(InputImage image);

   ///////////////////////////////////////////////////////////////////////

   @Override
   @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
   void close();
}
