/*
 * Loads an image from a content Uri into a Bitmap of bounded size, turns it upright using its EXIF
 * orientation, and can build a blurred backdrop around it. generateBitmapResize reads the
 * orientation and calls decodeBitmap for a subsampled decode limited by bigWidth and bigHeight. It
 * then rotates the result and scales it down to that box. generateBitmapBlur first resets bigWidth
 * and bigHeight to the target canvas, so the later steps size the image for it. It then passes a
 * blank canvas and the resized image to overlayBitmaps, which calls blurBitmap. The isBlur flag,
 * fixed in the constructor, switches the sampling rule in decodeBitmap.
 */
package tracker.goals_and_dreams.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.File;
import java.io.InputStream;

import tracker.goals_and_dreams.MainActivity;
import tracker.goals_and_dreams.R;

public class MyBitmap extends MainActivity {
    private Context context = null;
    private File tempPhoto = null;
    /**
     * Target box for decoding and scaling, 1000 by 1000 by default; generateBitmapBlur overwrites
     * both, and the new values stay for any later call on the same instance.
     */
    int bigWidth = 1000;
    int bigHeight = 1000;
    /**
     * True makes decodeBitmap stop sampling earlier and step back one, so both sides stay at least
     * the box size.
     */
    Boolean isBlur = false;

    public MyBitmap(Context mContext, File mtempPhoto, Boolean mBlur) {
        context = mContext;
        tempPhoto = mtempPhoto;
        isBlur = mBlur;
    }

    private Bitmap decodeBitmap(Uri filePathUri) {
        //Метод для создания изображения с оптимальными размерами для вывода на экран просмотра
        Bitmap decodeResult = null;
        try {
            //Задаем оптимальный максимально возможный размер
            int iWidthMax = bigWidth;
            int iHeightMax = bigHeight;

            BitmapFactory.Options ImageOptions = new BitmapFactory.Options();
            ImageOptions.inJustDecodeBounds = true; // Установка свойства просматривать данные без выделения памяти

            // The stream is opened twice, once for this bounds-only pass and again for the real
            // decode, because decodeStream consumes what it reads.
            InputStream s = context.getContentResolver().openInputStream(filePathUri);
            BitmapFactory.decodeStream(s, null, ImageOptions);
            s.close();
            //В переменной ImageOptions получаем сведения размеры фото

            //Вычисляем оптимальный коэффициент сжатия
            int iScale = 1;
            // Without isBlur the loop runs until both sides, divided by iScale with integer
            // division, fall below the box. A 4000x3000 photo against 1000x1000 still matches at 4
            // (1000 equals the limit) and ends at 5. With isBlur it stops as soon as either side
            // is below. Against a 1080x720 box the same photo ends at 4, because 4000/4 = 1000 <
            // 1080.
            while ((ImageOptions.outWidth / iScale >= iWidthMax || ImageOptions.outHeight / iScale >= iHeightMax) && !isBlur ||
                    (ImageOptions.outWidth / iScale >= iWidthMax && ImageOptions.outHeight / iScale >= iHeightMax && isBlur)) {
                iScale++;
            }

            //Если фоновый коэффициент, то уменьшим масштаб на 1
            if (iScale>1 && isBlur) {
                // Stepping back restores the last scale at which both sides still reached the box;
                // in the 1080x720 example, 4 becomes 3.
                iScale = iScale - 1;
            }

            //Создаем Bitmap уменьшено
            BitmapFactory.Options ImageOptions2 = new BitmapFactory.Options();
            // BitmapFactory rounds inSampleSize down to a power of two, so 3 decodes at 2
            // (2000x1500) and 5 decodes at 4 (1000x750). The decode can therefore be larger than
            // the loop aimed for, which generateBitmapResize trims afterwards.
            ImageOptions2.inSampleSize = iScale;
            s = context.getContentResolver().openInputStream(filePathUri);
            decodeResult = BitmapFactory.decodeStream(s, null, ImageOptions2);
            s.close();
        } catch (Exception e) {
            // Any failure, such as an unreadable Uri, is logged and null is returned.
            toLog("decodeBitmap", e.toString());
        }
        return decodeResult;
    }

    public Bitmap generateBitmapResize(Uri filePathUri) {
        //Метод для получения изображения с текущей ориентацией и оптимальными размерами для отображения на экране
        Bitmap bitmap;
        int iOrientation=0;
        try {
            // Определяем текущую ориентацию фото
            ExifInterface exif = null;
            // A temp photo file given to the constructor takes precedence; otherwise the file path
            // is looked up through the MediaStore DATA column for the Uri.
            if (tempPhoto!=null) {
                exif = new ExifInterface(tempPhoto.getAbsolutePath());
            } else {
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(filePathUri, proj, null, null, null);
                String imagePath = "";
                if (cursor != null) {
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndex(proj[0]);
                    // On an empty cursor the count check skips the read, so imagePath stays empty
                    // and no EXIF is opened.
                    if (column_index >= 0 && cursor.getCount() > 0) {
                        imagePath = cursor.getString(column_index);
                    }
                    cursor.close();
                }

                if (imagePath.length() > 0) {
                    File pFile = new File(imagePath);
                    exif = new ExifInterface(pFile.getAbsolutePath());
                }
            }

            // Only the three pure rotation tags map to angles; any other tag, or no EXIF at all,
            // leaves iOrientation at 0 and the image unrotated.
            if (exif!=null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        iOrientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        iOrientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        iOrientation = 270;
                        break;
                }
            }
        }
        catch (Exception e) {
            // A failure while reading EXIF is logged but does not stop the decode below; the image
            // is simply not rotated.
            toLog("getBitmapOrientation rotate", e.toString());
        }

        try {
            // Формируем зображение в оптимальном размере с нужной ориентацией
            if (iOrientation>0) {
                // Ориентация не нулевая - делаем поворот
                Matrix matrix = new Matrix();
                matrix.postRotate(iOrientation);
                bitmap=decodeBitmap(filePathUri);
                // Rotation runs on the already subsampled bitmap. A null decode makes getWidth
                // throw, and the catch below turns that into a null result.
                bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } else {
                // Ориентация нулевая - просто открываем bitmap
                bitmap=decodeBitmap(filePathUri);
            }

            if (bitmap!=null) {
                //генерируем изображение в оптимальном размере
                int iWidth = bitmap.getWidth();
                int iHeight = bitmap.getHeight();
                // Only a bitmap that exceeds the box in some side is scaled; smaller images are
                // returned as decoded and are never enlarged.
                if (iWidth > bigWidth || iHeight > bigHeight) {
                    float imageRatioX = (float) bigWidth / iWidth;
                    float imageRatioY = (float) bigHeight / iHeight;
                    // Горизонтальное - больший коэффициент, иначе - меньший
                    float minImageRatio = imageRatioX;
                    // Landscape takes the larger ratio, so it covers the box and may overhang in
                    // one side; portrait takes the smaller ratio, so it fits inside. Example:
                    // 2000x1500 into 1080x720 gives ratios 0.54 and 0.48, landscape keeps 0.54,
                    // and the result is 1080x810.
                    if (iWidth>iHeight && imageRatioY > imageRatioX) {
                        minImageRatio = imageRatioY;
                    } else if (iWidth<=iHeight && imageRatioY < imageRatioX) {
                        minImageRatio = imageRatioY;
                    }

                    float fNewWidth = iWidth * minImageRatio;
                    float fNewheight = iHeight * minImageRatio;

                    // The casts truncate, so a side can come out one pixel short.
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)fNewWidth, (int)fNewheight, true);
                }

                return bitmap;
            }
        }
        catch (Exception e) {
            toLog("getBitmapOrientation bitmap", e.toString());
        }
        return null;
    }

    public Bitmap generateBitmapBlur(Uri filePathUri, int ibackWidth) {
        //Метод для создания фонового изображения
        try {
            int iWidth = ibackWidth;
            // These writes must come before generateBitmapResize, which reads the fields both in
            // decodeBitmap and in its own scaling.
            bigWidth = iWidth;
            // Canvas height is width divided by 1.5, truncated to an int; for example, 1080 gives
            // 720.
            int iHeight = (int)((double)iWidth / 1.5);
            bigHeight = iHeight;

            // This blank ARGB_8888 canvas fixes the output size and pixel format. overlayBitmaps
            // copies its config, and that four-byte format is what the U8_4 blur element in
            // blurBitmap works on.
            Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);

            Bitmap btResize = generateBitmapResize(filePathUri);

            // If the resize returned null, overlayBitmaps fails on it and returns null as well.
            return overlayBitmaps(bitmap, btResize);
        } catch (Exception e) {
            toLog("generateBitmapBlur", e.toString());
        }
        return null;
    }

    /**
     * Draws frontBitmap onto a new canvas the size of bgBitmap in three passes: pinned to one
     * edge, then to the opposite edge, then centred. Before the third pass it blurs and darkens
     * what the first two drew, so the blurred copies fill any strip the centred image leaves
     * uncovered.
     */
    public Bitmap overlayBitmaps(Bitmap bgBitmap, Bitmap frontBitmap) {
        //Метод для накладывания изображений
        Bitmap bitmap = null;
        try {
            int cvBackWidth = bgBitmap.getWidth();

            int cvBackHeight = bgBitmap.getHeight();

            int frontBitmapWidth = frontBitmap.getWidth();
            int frontBitmapHeight = frontBitmap.getHeight();

            Boolean isWidthGtHeight = false; //Вертикальное
            if (frontBitmapWidth > frontBitmapHeight) {
                isWidthGtHeight = true;
            }

            //Переменные сдвигов по координатам
            float addStartX = 0;
            float addStartY = 0;

            // The offset along the image's long side is set once here and kept for all passes;
            // only the short-side offset changes in the loop.
            if (isWidthGtHeight) { // Горизонтальное - по X центр
                if (cvBackWidth>frontBitmapWidth) {
                    //центр по X
                    addStartX = (float) ((double)cvBackWidth/2 - (double)frontBitmapWidth/2);
                }
            } else { // Вертикальное - по Y центр
                if (cvBackHeight>frontBitmapHeight) {
                    //центр по Y
                    addStartY = (float) ((double)cvBackHeight/2 - (double)frontBitmapHeight/2);
                }
            }

            bitmap = Bitmap.createBitmap(cvBackWidth, cvBackHeight, bgBitmap.getConfig());

            for (int i = 0; i < 3; i++) {
                // For a 1080x810 image on a 1080x720 canvas, Y runs 0, then 720-810 = -90, then
                // -45; a negative offset draws the image overhanging the top edge.
                if (isWidthGtHeight) { //Горизонтальное - изменяем Y
                    // i == 1 - по нижнему краю
                    addStartY = i == 1 ? cvBackHeight - frontBitmapHeight : 0;

                    if (i == 2) { // По центру
                        addStartY = (float) ((double)cvBackHeight/2 - (double)frontBitmapHeight/2);
                    }

                } else { //Вертикальное - изменяем X
                    // i == 1 - по правому краю
                    addStartX = i == 1 ? cvBackWidth - frontBitmapWidth : 0;

                    if (i == 2) { // По центру
                        addStartX = (float) ((double)cvBackWidth/2 - (double)frontBitmapWidth/2);
                    }
                }

                // The blur applies to what passes 0 and 1 drew, before the third draw, so only the
                // centred copy stays sharp.
                if (i == 2) { // 3 итерация. Размываем накопленное изображение
                    bitmap = blurBitmap(bitmap);
                }

                // A new Canvas is made on every pass because blurBitmap may have replaced the
                // bitmap it wraps.
                Canvas canvas = new Canvas(bitmap);
                if (i == 2) {
                    Paint paint = new Paint();
                    // Alpha 100 out of 255 lays the black layer over the blurred copies at about
                    // 39 percent.
                    paint.setAlpha(100); //прозрачность

                    Bitmap imageWithBG = Bitmap.createBitmap(cvBackWidth, cvBackHeight, bgBitmap.getConfig());
                    imageWithBG.eraseColor(context.getResources().getColor(R.color.colorBlack));

                    canvas.drawBitmap(imageWithBG, 0, 0, paint);
                    // The black layer is needed only for this one draw, so it is recycled right
                    // away.
                    imageWithBG.recycle();
                }
                canvas.drawBitmap(bgBitmap, new Matrix(), null);
                canvas.drawBitmap(frontBitmap, addStartX, addStartY, null);
            }
        } catch (Exception e) {
            toLog("overlayBitmaps", e.toString());
        }

        // Null if anything failed before the canvas bitmap was created, for example a null
        // frontBitmap.
        return bitmap;
    }

    public Bitmap blurBitmap(Bitmap img) {
        //Метод для создания размытого изображения
        if (img == null) {
            return null;
        }

        // ScriptIntrinsicBlur needs API 17, so older devices get the input back unblurred.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return img;
        }

        Bitmap result = null;

        try {
            result = Bitmap.createBitmap(img);
            RenderScript rs = RenderScript.create(context);
            final Allocation input = Allocation.createFromBitmap(rs, img);
            final Allocation output = Allocation.createFromBitmap(rs, result);

            ScriptIntrinsicBlur script
                    = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // 25 is the largest radius this intrinsic accepts.
            script.setRadius(25f);
            script.setInput(input);
            // The script reads from input and writes to output; copyTo then moves the pixels into
            // result before the RenderScript context is destroyed.
            script.forEach(output);
            output.copyTo(result);
            rs.destroy();
        } catch (Exception e) {
            // On failure, result is either null or a copy of img that was never blurred, depending
            // on how far the steps got.
            toLog("blurBitmap", e.toString());
        }
        return result;
    }
}
