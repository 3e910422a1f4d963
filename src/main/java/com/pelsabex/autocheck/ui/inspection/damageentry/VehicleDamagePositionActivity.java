/*
 * Lets the user pick a damage position on a vehicle picture: it shows the interior, underside or
 * exterior image for the current inspection and, on a tap, checks the matching pixel of a
 * colour-coded area map against the colour required for the component. onCreate reads the extras,
 * chooses the picture set from the colour's image type, then loads the bitmaps, shows the picture
 * and attaches PhotoViewAttacher for zooming and tapping; this order matters because drawing and
 * tapping rely on the bitmaps loaded first. A tap whose map pixel matches returns map coordinates,
 * image type and image id through the launching intent and closes the screen; a miss shows a
 * toast.
 */
package com.pelsabex.autocheck.ui.inspection.damageentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Colours;
import com.pelsabex.autocheck.model.referential.Images;
import uk.co.senab.photoview.PhotoViewAttacher;

import app.base.PermissionIdleActivity;

import session.AppSession;

import app.util.ErrorNotifier;

public class VehicleDamagePositionActivity extends PermissionIdleActivity
{
    /**
     * Which picture set to load; External is used when the colour or its image type is missing, or
     * the type is neither 1 nor 2.
     */
    private enum ImageArea
    {
        Internal,
        External,
        Underside
    }

    private int itemId;
    PhotoViewAttacher photoAttacher;
    ImageView imageView;
    Bitmap image = null;
    Bitmap areaMap = null;
    float imageWidth;
    float imageHeight;
    ImageArea imageArea;

    //hold on to these for later
    int requiredColourId;
    Colours colour;
    Integer imageTypeId;
    int imageId;

    public VehicleDamagePositionActivity()
    {}

    /**
     * Only a positive componentId adds extras; otherwise the intent carries none and onCreate
     * falls back to item id 0 and required colour 0.
     */
    public static Intent createIntent(Context $context, int $componentId, int $itemId,int $colourId)
    {
        Intent $i = new Intent($context,VehicleDamagePositionActivity.class);

        try
        {
            if($componentId > 0)
            {
                $i.putExtra("ComponentId",$componentId);
                $i.putExtra("ItemId",$itemId);
                $i.putExtra("RequiredColourId",$colourId);
            }
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }

        return $i;
    }

    @Override
    protected void onCreate(Bundle $savedInstanceState)
    {
        super.onCreate($savedInstanceState);

        setContentView(R.layout.activity_vehicle_damage_position);

        Intent $i = getIntent();
        // Missing extras default to 0.
        itemId = $i.getIntExtra("ItemId",0);
        requiredColourId = $i.getIntExtra("RequiredColourId",0);

        imageView = findViewById(R.id.activity_vehicle_damage_position_touchimage);

        //assume external
        imageArea = ImageArea.External;

        try
        {
            //get the required colour
            colour = Colours.getColour(requiredColourId);

            //now we want the ImageTypeId so we can work out our internal external logic
            imageTypeId = (colour == null ? null : colour.getImageTypeId());

            // Image type 1 picks the interior set and 2 the underside set; any other value keeps
            // External.
            if(imageTypeId != null)
            {
                if(imageTypeId == 1)
                    imageArea = ImageArea.Internal;

                if(imageTypeId == 2)
                    imageArea = ImageArea.Underside;
            }
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }

        // Must run after imageArea is chosen, since it selects the bitmaps by that value.
        loadImages();

        drawAreaImage();

        // PhotoViewAttacher reports taps as fractions from 0 to 1 of the shown image's width and
        // height, which onImageTouched scales to the area map's size.
        photoAttacher = new PhotoViewAttacher(imageView);
        photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View $view, float $x, float $y)
            {
                onImageTouched($view,$x,$y);
            }
        });
    }


    private void loadImages()
    {
        try
        {
            AppSession $inspection = AppSession.getInstance();

            //read the image for this inspection
            imageId = Images.getImageIdForInspection($inspection.inspectionId);

            if(imageArea == ImageArea.Internal)
            {
                image = Images.getInteriorImageForId(imageId);
                areaMap = Images.getInteriorMapForId(imageId);
            }
            else if(imageArea == ImageArea.Underside)
            {
                image = Images.getUndersideImageForId(imageId);
                areaMap = Images.getUndersideMapForId(imageId);
            }
            else
            {
                image = Images.getExteriorImageForId(imageId);
                areaMap = Images.getExteriorMapForId(imageId);
            }

            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }


    /**
     * Here we render the image to an offscreen bitmap and show it
     */
    private void drawAreaImage()
    {
        try
        {
            // getConfig can return null for some bitmap formats, so ARGB_8888 is used then.
            Bitmap.Config config = image.getConfig();

            if (config == null)
            {
                config = Bitmap.Config.ARGB_8888;
            }

            // Copying into a fresh bitmap gives the view its own image of the same size, leaving
            // the loaded picture untouched.
            Bitmap displayBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), config);
            Canvas canvas = new Canvas(displayBitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(image, 0f, 0f, paint);

            //assign the display bitmap for this control

            imageView.setImageBitmap(displayBitmap);
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    private void onImageTouched(View $view, float $x, float $y)
    {
        // Read-only sessions ignore taps silently.
        if(AppSession.getInstance().readOnly)
            return;

        try
        {

            //figure out that they touched a valid place and return that to the previous activity
            if(areaMap == null)
            {
                Toast.makeText(AutoCheck.getAppContext(),"No image set up. Please contact your administrator.",Toast.LENGTH_SHORT).show();
                return;
            }

            // Without a loaded colour there is nothing to match, so the tap does nothing.
            if(colour != null)
            {
                //we need to read the colour of the bitmap from the map at the specified coordinates
                int $xcb = (int)((float)areaMap.getWidth() * $x);
                int $ycb = (int)((float)areaMap.getHeight() * $y);

                int $pixelColour = areaMap.getPixel($xcb,$ycb);
                // Only red, green and blue are compared; the pixel's alpha is ignored.
                int $redValue = Color.red($pixelColour);
                int $blueValue = Color.blue($pixelColour);
                int $greenValue = Color.green($pixelColour);

                if(colour.matchesColour($redValue,$greenValue,$blueValue))
                {
                    //return the information to the previous activity
                    Intent $i = this.getIntent();
                    $i.putExtra("XLocation",$xcb); //using bitmap coordinates
                    $i.putExtra("YLocation",$ycb);
                    // ImageTypeId is sent only when the colour supplied one.
                    if(imageTypeId != null)
                        $i.putExtra("ImageTypeId",imageTypeId);
                    $i.putExtra("ImageId",imageId);
                    setResult(Activity.RESULT_OK, $i);
                    finish();
                }
                else
                {
                    Toast.makeText(AutoCheck.getAppContext(), "The position you have selected is not linked to the current component.", Toast.LENGTH_SHORT).show();;
                }
            }
        }
        catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }
}
