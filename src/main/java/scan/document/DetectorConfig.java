/*
 * Derives detection thresholds in pixels from the image width: a border margin, the far bounds it
 * leaves, the shortest usable line, and a similarity tolerance.
 */
package scan.document;

public class DetectorConfig {
    double margin;
    double maxX;
    double maxY;

    double minLength;
    double tolerance;

    int width;
    int height;

    public DetectorConfig(int width, int height) {

        this.width = width;
        this.height = height;

        //% of margin allowed
        this.margin = this.width * 0.025;

        // The y bound also uses the width-based margin. For 1000×600: margin 25, maxX 975, maxY
        // 575, minLength 180.
        this.maxX = this.width - this.margin;
        this.maxY = this.height - this.margin;

        this.minLength = this.width * 0.18;

        //% of tolerance for lines being similar
        this.tolerance = this.width * 0.00586;
    }
}
