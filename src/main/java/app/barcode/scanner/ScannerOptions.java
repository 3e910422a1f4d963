package app.barcode.scanner;

import java.util.concurrent.Executor;

import com.google.android.gms.common.internal.Objects;

/**
 * Scanner-library options controlled by application or client-calling code.
 */
public class ScannerOptions {
   /**
    * Builder-class for {@link ScannerOptions}; refer to this class for any default values that
    * are assigned to fields during construction without explicit values.
   */
   public static class ScannerOptionsBuilder {
      /**
       * Defaults when nothing is assigned: formats 0, enabled false, executor null. build() passes
       * these through unchanged.
       */
      private int formats = 0;
      private boolean enabled;
      private Executor executor;

      public ScannerOptions build() {
         return new ScannerOptions(this.formats, this.enabled, this.executor);
      }
   }

   private final int formats;
   private final Executor executor;
   private final boolean enabled;

   /**
    * Private, so instances come only from the builder.
    */
   private ScannerOptions(int formats, boolean enabled, Executor executor) {
      this.formats = formats;
      this.enabled = enabled;
      this.executor = executor;
   }

   public final int getFormats() {
      return this.formats;
   }

   public final Executor getExecutor() {
      return this.executor;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   /** {@inheritDoc} */
   @Override
   public boolean equals(Object that) {
      if(that == this) {
         return true;
      }

      // instanceof also rejects null.
      if(!(that instanceof ScannerOptions)) {
         return false;
      }

      ScannerOptions other = (ScannerOptions)that;

      return this.formats == other.formats
            && this.enabled == other.enabled
            && Objects.equal(this.executor, other.executor);
   }

   /** {@inheritDoc} */
   @Override
   public int hashCode() {
      // Must use the same three fields as equals, so that equal options hash alike.
      return Objects.hashCode(this.formats, this.enabled, this.executor);
   }
}
