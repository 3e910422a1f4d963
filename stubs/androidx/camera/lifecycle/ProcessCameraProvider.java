/*
 * Plays a back camera from image files on a daemon thread, showing each frame in the Preview and
 * then waiting for the analyzer to close it before sending the next.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle, not served
 * here). The device's camera is played by image files: the system property "camera.frames" names
 * them (separated by the path separator). While bound, a camera thread sends them round and round
 * as YUV_420_888 frames (chroma interleaved as NV21, pixel stride 2, as most devices give) to the
 * ImageAnalysis, at most about ten a second and the next only once the last was closed, and shows
 * them in the Preview.
 */
public final class ProcessCameraProvider {
    public static final String FRAMES_PROPERTY = "camera.frames";

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private Thread camera;

    /**
     * The future is already done when returned, so a listener runs at once on its executor,
     * whereas CameraX's future completes once CameraX has started up.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    /**
     * Unlike CameraX, which keeps use cases already bound and runs the camera only while the owner
     * is started, this unbinds everything first, ignores the selector, and sends frames at once
     * until it is unbound or the owner hits ON_DESTROY.
     */
    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        unbindAll();
        ImageAnalysis analysis = null;
        Preview preview = null;
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) analysis = (ImageAnalysis) useCase;
            if (useCase instanceof Preview) preview = (Preview) useCase;
        }
        Thread thread = new Thread(new CameraLoop(analysis, preview), "camera");
        thread.setDaemon(true);
        camera = thread;
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                synchronized (this) {
                    if (camera == thread) unbindAll();
                }
            }
        });
        thread.start();
    }

    public synchronized void unbindAll() {
        if (camera != null) camera.interrupt();
        camera = null;
    }

    private static final class CameraLoop implements Runnable {
        private final ImageAnalysis analysis;
        private final Preview preview;

        CameraLoop(ImageAnalysis analysis, Preview preview) {
            this.analysis = analysis;
            this.preview = preview;
        }

        @Override
        public void run() {
            List<Bitmap> frames = new ArrayList<>();
            String names = System.getProperty(FRAMES_PROPERTY, "");
            for (String name : names.split(File.pathSeparator)) {
                if (name.isEmpty()) continue;
                try (InputStream in = new FileInputStream(name)) {
                    Bitmap frame = BitmapFactory.decodeStream(in);
                    if (frame != null) frames.add(frame);
                } catch (IOException e) {
                    // not an image: no frame
                }
            }
            try {
                for (int i = 0; !frames.isEmpty(); i = (i + 1) % frames.size()) {
                    Thread.sleep(100);
                    Bitmap frame = frames.get(i);
                    if (preview != null) preview.show(frame);
                    if (analysis == null) continue;
                    Frame proxy = new Frame(frame);
                    analysis.deliver(proxy);
                    synchronized (proxy) {
                        while (!proxy.closed) proxy.wait();
                    }
                }
            } catch (InterruptedException e) {
                // unbound
            }
        }
    }

    /** One frame as the camera gives it: YUV_420_888, rotation 0. */
    private static final class Frame extends Image implements ImageProxy, ImageInfo {
        private final int width;
        private final int height;
        private final Image.Plane[] planes;
        boolean closed;

        Frame(Bitmap bitmap) {
            width = bitmap.getWidth() & ~1;
            height = bitmap.getHeight() & ~1;
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] y = new byte[width * height];
            byte[] vu = new byte[width * height / 2];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    y[row * width + col] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        int at = (row / 2) * width + col;
                        vu[at] = (byte) clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                        vu[at + 1] = (byte) clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                    }
                }
            }
            planes = new Image.Plane[] {
                    new FramePlane(ByteBuffer.wrap(y), width, 1),
                    new FramePlane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), width, 2),
                    new FramePlane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), width, 2)};
        }

        private static int clamp(double v) {
            return (int) Math.max(0, Math.min(255, Math.round(v)));
        }

        @Override
        public Image getImage() {
            return this;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        /**
         * Always 0 in this stub, whereas CameraX reports the rotation that makes the frame
         * upright.
         */
        @Override
        public int getRotationDegrees() {
            return 0;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        /**
         * Always 0 in this stub, whereas a CameraX frame carries its capture time.
         */
        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            return planes;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        FramePlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
