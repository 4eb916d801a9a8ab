/*
 * Creates, reads and stores QR code images and other pictures on Android through stateless static
 * helpers. encodeImage turns text into a BitMatrix with ZXing, converts it with toBitmap and
 * writes a PNG, while decodeImage runs the reverse path from an image file back to text. downImage
 * fetches a file over HTTP with retries, convertImage stamps text onto a photo and writes a scaled
 * JPEG copy, and the gallery helpers ask the media store to index or remove files. Two path
 * helpers pick external storage when it is mounted and the app's internal directory otherwise.
 * Failures are logged and turned into negative result codes or default values rather than thrown.
 */
package com.example.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds no instance state; every method is static and each call works only with its own arguments,
 * the two size constants and the log tag.
 */
public class QRCode {

    /**
     * Tag used for every error message this class writes to the Android log.
     */
    private static final String TAG = "QRCode";

    /**
     * 二维码参数，@INT_WIDTH 二维码图片宽度；@INT_HEIGHT 二维码图片高度；
     */
    private static final int INT_WIDTH = 296;
    private static final int INT_HEIGHT = 296;

    /**
     * 基本介绍 【生成二维码图片文件】
     * 
     * @param strValue 内容，图片包含的内容
     * @param strImgPath 文件路径，图片存放的路径
     * @return 返回操作结果 1 成功，-1 失败，-2 内部错误
     */
    public static int encodeImage(String strValue, String strImgPath) {
        // Starts at success; only a null bitmap or an exception overwrites it.
        int nResult = 1;
        try {
            Hashtable<EncodeHintType, String> hints4QrCode = new Hashtable<EncodeHintType, String>();
            // The UTF-8 hint lets non-ASCII text be encoded without being mangled by the writer's
            // default charset.
            hints4QrCode.put(EncodeHintType.CHARACTER_SET, "utf-8");

            QRCodeWriter writer4QrCode = new QRCodeWriter();
            // The writer is asked for a 296 by 296 matrix, so the saved PNG has that pixel size;
            // any exception here, such as bad content, falls through to the -2 result.
            BitMatrix bitMatrix = writer4QrCode.encode(strValue, BarcodeFormat.QR_CODE, INT_WIDTH, INT_HEIGHT, hints4QrCode);

            Bitmap pic = toBitmap(bitMatrix);

            if (pic != null) {
                // try-with-resources closes the stream even if compress throws; an unwritable path
                // then lands in the outer catch and yields -2.
                try (FileOutputStream fos = new FileOutputStream(new File(strImgPath))) {
                    pic.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                nResult = 1;
            } else {
                nResult = -1;
            }
        } catch (Exception e) {
            nResult = -2;
            Log.e(TAG, "encodeImage error!");
            e.printStackTrace();
        }

        return nResult;
    }

    /**
     * 基本介绍 【解析二维码图片文件】
     * 
     * @param strImgPath 文件路径，图片存放的路径
     * @return 返回解析出来的字符串值
     */
    public static String decodeImage(String strImgPath) {
        // Returned unchanged when any step of decoding throws, so callers cannot tell a failed
        // decode from a code whose text matches this initial value.
        String strValue = "";

        try {
            // The luminance source is built straight from the file path; the binarizer below turns
            // its grey levels into the black and white bits the reader needs.
            LuminanceSource source = new RGBLuminanceSource(strImgPath);
            BinaryBitmap bBitmap = new BinaryBitmap(new HybridBinarizer(source));

            Hashtable<DecodeHintType, String> hints4QrCode = new Hashtable<DecodeHintType, String>();
            hints4QrCode.put(DecodeHintType.CHARACTER_SET, "utf-8");

            QRCodeReader reader4QrCode = new QRCodeReader();
            // Throws when no QR code is found, which the catch below absorbs.
            Result rst = reader4QrCode.decode(bBitmap, hints4QrCode);

            strValue = rst.getText();

            System.out.println(strValue);
        } catch (Exception e) {
            Log.e(TAG, "decodeImage error!");
            e.printStackTrace();
        }

        return strValue;
    }

    /**
     * 功能介绍 【下载微信二维码图片并存储】
     * 
     * @param strUrl 微信原始地址
     * @param strImgPath 文件路径，图片存放的路径
     * @return 返回操作结果 1 成功，-1 内容为空，-2 状态码错误，-3 和 -4 异常
     */
    public static int downImage(String strUrl, String strImgPath) {
        // Zero is only a starting value; the first attempt always replaces it with 1 or a negative
        // code.
        int nResult = 0;

        HttpClient httpClient = null;
        HttpResponse httpResponse = null;

        // 当错误时会重试
        int nTryCount = 3;
        // Up to three attempts run, stopping early once an attempt returns 1; otherwise the code
        // of the last failed attempt is returned, e.g. two timeouts then a 404 gives -2.
        for (int ii = 0; ii < nTryCount && 1 != nResult; ii++) {
            try {
                // A fresh client per attempt, so the finally block can shut down its connection
                // manager without affecting later attempts.
                httpClient = new DefaultHttpClient();

                HttpGet httpGet = new HttpGet(strUrl);
                httpResponse = httpClient.execute(httpGet);
                int nStatusCode = httpResponse.getStatusLine().getStatusCode();
                if (nStatusCode == HttpStatus.SC_OK) {
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        // Both streams close automatically; an I/O error while copying skips the
                        // success assignment and reaches the generic catch as -4.
                        try (InputStream ins = entity.getContent();
                                FileOutputStream fos = new FileOutputStream(new File(strImgPath))) {

                            byte[] buffer = new byte[1024];
                            int length = 0;
                            // read returns -1 at end of stream, which ends the copy; data is moved
                            // in 1024-byte chunks.
                            while ((length = ins.read(buffer)) > 0) {
                                fos.write(buffer, 0, length);
                            }
                        }

                        nResult = 1;
                    } else {
                        nResult = -1;
                        Log.e(TAG, "downImage entity is null!");
                    }
                } else {
                    nResult = -2;
                    Log.e(TAG, "downImage error status code:" + nStatusCode);
                }
            } catch (ClientProtocolException e) {
                nResult = -3;
                Log.e(TAG, "downImage is clientprotocolexception!");
                e.printStackTrace();
            } catch (Exception e) {
                nResult = -4;
                Log.e(TAG, "downImage is exception!");
                e.printStackTrace();
            } finally {
                // Runs after every attempt, successful or not, releasing the connections that
                // attempt opened.
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }

        return nResult;
    }

    /**
     * 功能介绍 【BitMatrix 转化为 Bitmap】
     * 
     * @param bitMatrix {@link BitMatrix}
     * @return 返回Bitmap
     */
    private static Bitmap toBitmap(BitMatrix bitMatrix) {
        // Stays null only if an exception is thrown before creation; callers treat null as
        // failure.
        Bitmap bitmap = null;
        try {

            int nWidth = bitMatrix.getWidth();
            int nHeight = bitMatrix.getHeight();

            // One ARGB value per module, laid out row by row: a 296 by 296 matrix needs 87616
            // entries.
            int[] nColors = new int[nWidth * nHeight];
            for (int y = 0; y < nHeight; y++) {
                // Start index of row y in the flat array, so pixel (x, y) lives at y * width + x.
                int offset = y * nWidth;
                for (int x = 0; x < nWidth; x++) {
                    // Set bits become black modules and clear bits white background.
                    nColors[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
            // Copies the whole array in one call, using the width as stride to match the row
            // layout built above.
            bitmap.setPixels(nColors, 0, nWidth, 0, 0, nWidth, nHeight);
            return bitmap;

        } catch (Exception e) {
            Log.e(TAG, "toBitmap is exception!");
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * 功能介绍 通知图库扫描文件
     * 
     * @param1 context 程序上下文
     * @param2 strPath 文件路径
     * @param3 strName 文件名称
     * @param4 strDescription 文件描述
     ***/
    public static void flashGalleryImage(Context context, String strPath,
            String strName, String strDescription) {

        try {
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                            + strPath)));
        } catch (Exception e) {
            Log.e(TAG, "saveImageToGallery error!");
            e.printStackTrace();
        }
    }

    /**
     * 功能介绍 从图库中删除
     * 
     * @param1 Context 程序上下文
     * @param2 path 文件路径
     * @return 返回操作结果 1 成功，-1 失败，-2 内部错误
     ***/
    public static int deleteGalleryImage(Context context, String strPath) {
        int nResult = 1;

        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = Images.Media.query(resolver,
                    Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { Images.ImageColumns._ID },
                    Images.ImageColumns.DATA + "=?", new String[] { strPath },
                    null);
            // The query matches the stored data path exactly, so a path written differently from
            // the indexed one falls to the file-deletion branch.
            if (cursor.moveToFirst()) { // 如果图片存在，删除图片及其数据
                long nId = cursor.getLong(0);
                Uri uri = ContentUris.withAppendedId(
                        Images.Media.EXTERNAL_CONTENT_URI, nId);
                // On a match the result becomes the number of rows the resolver deleted, not the
                // fixed codes of the javadoc.
                nResult = context.getContentResolver().delete(uri, null, null);
            } else {// 如果图片不存在，直接删除文件
                File file = new File(strPath);

                if (file.delete()) {
                    nResult = 1;
                } else {
                    nResult = -1;
                }
            }
            // A null cursor would throw before here and be reported as -2.
            cursor.close();
        } catch (Exception e) {
            nResult = -2;
            Log.e(TAG, "deleFile error!");
            e.printStackTrace();
        }

        return nResult;
    }

    /**
     * 功能介绍 获取二维码存放路径
     * 
     * @param1 Context 程序上下文
     * @return 返回完整路径
     ***/
    public static String getDDWeixinCodePath(Context context) {
        String strBasePath;
        // External storage is used only when its state is exactly MEDIA_MOUNTED.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            strBasePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/pinglundi/DDWeixin";
        } else {
            // Every occurrence of "files" is removed from the internal path, so for example
            // /data/data/app/files becomes /data/data/app/.
            strBasePath = context.getFilesDir().getAbsolutePath()
                    .replace("files", "");
        }
        return strBasePath;
    }

    /**
     * 功能介绍 获取sd卡基础文件路径
     * 
     * @param1 Context 程序上下文
     * @return 返回完整路径
     ***/
    public static String getBaseFilesPath(Context context) {
        String strBasePath;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            strBasePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/pinglundi/files";
        } else {
            // Same fallback as the method above, so both helpers return the same internal
            // directory when no card is mounted.
            strBasePath = context.getFilesDir().getAbsolutePath()
                    .replace("files", "");
        }
        return strBasePath;
    }

    /**
     * 功能介绍:将传入的原始图片的大小转为指定的大小，同时加上水印
     * 
     * @param1 strSrcImgPath 原始图片路径
     * @param2 strWixiAcco 微信名
     * @param3 nDesWidth 原始图片需转换的宽和高
     * @param4 strDesImgPath 新生成的图片路径
     * @param5 strFileTime 文件的高清大图加传的时间
     * @param6 bWater 是否加水印
     * @return 返回操作结果 1 成功，压缩失败 -2 和 -3，尺寸不符 -4，文件错误 -5，压缩异常 -7
     ****/
    public static int convertImage(String strSrcImgPath, String strWixiAcco,
            int nDesWidth, String strDesImgPath, String strFileTime,
            boolean bWater) {
        int nResult;

        try {
            // The decoded image is copied into a mutable ARGB_8888 bitmap because Canvas can only
            // draw on mutable bitmaps; if the file cannot be decoded the null result throws here
            // and the method returns -5.
            Bitmap bmpSrc = BitmapFactory.decodeFile(strSrcImgPath).copy(
                    Bitmap.Config.ARGB_8888, true);

            // Continues only for non-square images whose width and height are both at least
            // nDesWidth; anything else returns -4 without writing.
            if (bmpSrc.getWidth() != bmpSrc.getHeight()
                    && bmpSrc.getWidth() >= nDesWidth
                    && bmpSrc.getHeight() >= nDesWidth) {

                if (bWater) {
                    // An error while stamping or saving the watermark is only logged, and the
                    // method still goes on to produce the scaled copy.
                    try {
                        String strText = strWixiAcco + " 水印    " + strWixiAcco
                                + " 水印" + strWixiAcco + " 水印";
                        Canvas canvas = new Canvas(bmpSrc);

                        Paint pDraw = new Paint();
                        pDraw.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
                        pDraw.setTextSize(40);
                        pDraw.setColor(Color.argb(255, 220, 220, 220));

                        // 上边一条水印，下边一条时间
                        canvas.drawText(strText, 0, 80, pDraw);
                        pDraw.setColor(Color.argb(255, 250, 0, 0));
                        canvas.drawText(strFileTime, 0, bmpSrc.getHeight() - 80, pDraw);

                        canvas.save(Canvas.ALL_SAVE_FLAG);
                        canvas.restore();

                        // The stamped bitmap overwrites the source file in a format chosen by its
                        // extension; other extensions skip this write, but the in-memory bitmap
                        // still carries the watermark into the destination.
                        if (strSrcImgPath.endsWith(".jpg")
                                || strSrcImgPath.endsWith(".JPG")) {
                            try (FileOutputStream fos = new FileOutputStream(new File(strSrcImgPath))) {
                                bmpSrc.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            }
                        } else if (strSrcImgPath.endsWith(".jpeg")
                                || strSrcImgPath.endsWith(".JPEG")) {
                            try (FileOutputStream fos = new FileOutputStream(new File(strSrcImgPath))) {
                                bmpSrc.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            }
                        } else if (strSrcImgPath.endsWith(".png")
                                || strSrcImgPath.endsWith(".PNG")) {
                            try (FileOutputStream fos = new FileOutputStream(new File(strSrcImgPath))) {
                                bmpSrc.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "convertImage water error!");
                        e.printStackTrace();
                    }
                }

                // 非正方形图片,按目标宽度缩放后保存
                try {
                    // Given the size check above, this branch is reached only when the width
                    // equals nDesWidth exactly, so no scaling is needed.
                    if (bmpSrc.getWidth() <= nDesWidth) {
                        try (FileOutputStream fos = new FileOutputStream(new File(strDesImgPath))) {
                            // Both branches save as JPEG at quality 60, whatever the destination's
                            // extension.
                            if (bmpSrc.compress(Bitmap.CompressFormat.JPEG, 60, fos)) {
                                nResult = 1;
                            } else {
                                nResult = -2;
                            }
                        }
                    } else {
                        Matrix matrix = new Matrix();
                        // Both axes use the width ratio so the aspect ratio is kept: 1200 by 800
                        // with nDesWidth 600 scales by 0.5 to 600 by 400.
                        matrix.postScale(nDesWidth / (float) bmpSrc.getWidth(), nDesWidth / (float) bmpSrc.getWidth());
                        Bitmap bmpDes = Bitmap.createBitmap(bmpSrc, 0, 0,
                                bmpSrc.getWidth(), bmpSrc.getHeight(), matrix,
                                true);
                        try (FileOutputStream fos = new FileOutputStream(new File(strDesImgPath))) {
                            if (bmpDes.compress(Bitmap.CompressFormat.JPEG, 60, fos)) {
                                nResult = 1;
                            } else {
                                nResult = -3;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Covers errors such as an unwritable destination path, kept apart from the -2
                    // and -3 cases where compress itself reports failure.
                    nResult = -7;
                    Log.e(TAG, "convertImage compress error!");
                    e.printStackTrace();
                }
            } else {
                nResult = -4;
            }
        } catch (Exception e) {
            nResult = -5;
            Log.e(TAG, "convertImage error!");
            e.printStackTrace();
        }

        return nResult;
    }
}
