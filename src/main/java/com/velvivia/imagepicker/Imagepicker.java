package com.velvivia.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.messageHandler.MessageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Imagepicker
{

	public static String savedURL = null;

    /**
     * Decodes a file at a power-of-two downsample that keeps both sides at or above size where the
     * source allows.
     */
    public static Bitmap decodeFileToBitmap(String path, int size) throws FileNotFoundException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Halves while both halves stay at least size, e.g. 3000x2000 with size 512 gives scale 2
        // (1500x1000); another halving would make the height 500.
        while (true) {
            if (width_tmp / 2 < size || height_tmp / 2 < size) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, o2);
    }


	/**
	 * Same power-of-two sizing as decodeFileToBitmap, but read through the content resolver.
	 */
	public static Bitmap decodeUriToBitmap(Uri selectedImage, int size) throws IOException
	{
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		Context context = Interface.getContext();

		try (InputStream in = context.getContentResolver().openInputStream(selectedImage))
		{
			BitmapFactory.decodeStream(in, null, o);
		}

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < size || height_tmp / 2 < size) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// The stream is opened again because the bounds pass has already read the first one.
		try (InputStream in = context.getContentResolver().openInputStream(selectedImage))
		{
			return BitmapFactory.decodeStream(in, null,
					o2);
		}

	}


    /**
     * Downloads a remote image to a temp file, then decodes it; returns null when any step throws.
     */
    public static Bitmap getPicasaBitmap(String inFileName, Uri Url, int size) throws FileNotFoundException
	{
    	File tempFile;
		Bitmap bitmap = null;
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
            tempFile = new File(Environment.getExternalStorageDirectory(),".OCFL311");
        } else
		{
            // Falls back to the app cache directory when external storage is not mounted.
            tempFile = Interface.getContext().getCacheDir();
        }
        if (!tempFile.exists())
		{
            tempFile.mkdirs();
        }
        tempFile = new File(tempFile, inFileName);

        try
		{
    		try (InputStream is = new URL(Url.toString()).openStream();
        		OutputStream os = new FileOutputStream(tempFile))
        	{
        		byte[] b = new byte[1024];
        		int length;

        		while ((length = is.read(b)) != -1)
        		{
        			os.write(b, 0, length);
        		}
        	}
        	bitmap = decodeFileToBitmap(tempFile.getPath(), size);
    	}
		catch (Exception e)
		{
    		e.printStackTrace();
    	}
    	return bitmap;
    }

	public static Bitmap getThumbnail()
	{
		Bitmap bm = null;

		try
		{
			File thumbnailFile = Interface.getContext().getFileStreamPath("sr.png");
			FileInputStream fis = new FileInputStream(thumbnailFile);
			bm = BitmapFactory.decodeStream(fis);
			fis.close();
		}
		catch (Exception e)
		{

		}
		return bm;
	}

    public static void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent, int pickerMode)
	{

		if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null && imageReturnedIntent.getData() != null)
		{
			Uri selectedImage = imageReturnedIntent.getData();
			String absolutePath = imageReturnedIntent.getData().toString();
			// Only these web-hosted image addresses are downloaded; other URIs are read through
			// the content resolver.
			boolean isPicasa = absolutePath.matches("https?://\\w+\\.googleusercontent\\.com/.+");
			try
			{
				// Starting target size; each failed pass halves it, so the tries are 512, 256, 128
				// and 64 before giving up.
				int targetSize = 512;
				boolean status = false;

				// Retry at half the size until one decode succeeds or the size drops below 64
				while (!status)
				{
					// Ends the retries with no result; CancelPicker is then called below.
					if (targetSize < 64)
					{
						break;
					}
					Bitmap bm;
					if (!isPicasa) {
						bm = decodeUriToBitmap(selectedImage, targetSize);
					}
					else {
						bm = getPicasaBitmap("image_file_name.jpg", selectedImage, targetSize);
					}

					if (bm != null)
					{
						int w = bm.getWidth();
						int h = bm.getHeight();

						// Fits the longer side to targetSize keeping aspect, e.g. 800x1200 at
						// 512 gives 341x512.
						if (h > targetSize)
						{
							w = (w * targetSize) / h;
							h = targetSize;
							if (w < 1)
                            {
                                w = 1;
                            }
                        }

                        if (w > targetSize)
						{
							h = (h * targetSize) / w;
							w = targetSize;
							if (h < 1)
                            {
                                h = 1;
                            }
                         }

                        // Width is rounded down to a multiple of 4
                        w = w & ~3;
                        if (w < 4)
                        {
                            w = 4;
                        }


                        Bitmap scaled = Bitmap.createScaledBitmap(bm, w, h, true);

						if (scaled != null)
						{

							// Picker mode 2 saves the image as sr.png for getThumbnail instead of
							// handing pixels to the native side.
							if (pickerMode == 2)
							{
								saveImageToInternalStorage(scaled);
								status = true;
							}
							else
							{
								h = scaled.getHeight();
								w = scaled.getWidth();
								int[] pix = new int[h * w];
								if (pix != null)
								{
									scaled.getPixels(pix, 0, w, 0, 0, w, h);
									VelviviaLib.LoadFromPicker(w, h, scaled.hasAlpha(), pix);
									status = true;
								}
							}
							scaled.recycle();
						}
						bm.recycle();
					}
					// Halving also runs after success, but the loop then stops because status is
					// true.
					targetSize = targetSize / 2;
				}
				if (!status)
				{
					VelviviaLib.CancelPicker();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				VelviviaLib.CancelPicker();
			}
        }
		else
		{
			// A cancelled pick, or a missing intent or image, is reported so the native side is not
			// left waiting.
			VelviviaLib.CancelPicker();
		}

    }

	public static boolean saveImageToInternalStorage(Bitmap image)
	{

		try
		{
			// Use the compress method on the Bitmap object to write image to
			// the OutputStream
			// Overwrites the same file getThumbnail reads back.
			FileOutputStream fos = Interface.getContext().openFileOutput("sr.png", Context.MODE_PRIVATE);

			// Writing the bitmap to the output stream
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	// IMAGE PICKER CODE
	public void LoadPicture()
	{
		Activity activityContext = (Activity) Interface.getContext();

		activityContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// With no saved URL the picker is reported cancelled instead of sending pixels.
				if (savedURL != null)
				{
					// send the saved image data back
					Bitmap bm = getThumbnail();

					if (bm != null)
					{
						int h = bm.getHeight();
						int w = bm.getWidth();
						int[] pix = new int[h * w];
						if (pix != null)
						{
							bm.getPixels(pix, 0, w, 0, 0, w, h);
							VelviviaLib.LoadFromPicker(w, h, bm.hasAlpha(), pix);
						}
						bm.recycle();
					}
				}
				else
				{
					VelviviaLib.CancelPicker();
				}
			}
		});
	}

	public void startImagePicker()
	{

		// Send a Message to the API Handler to open the Image Picker
		Message msg = new Message();
		msg.what = MessageHandler.imagePickerHandler;
		MessageHandler.ApiHandler.sendMessage(msg);
	}

}
