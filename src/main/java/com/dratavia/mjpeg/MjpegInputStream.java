package com.dratavia.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

/**
 * Splits an MJPEG stream into JPEG frames by finding the start marker and then either
 * Content-Length or the end marker.
 */
class MjpegInputStream extends DataInputStream {
    private static final byte[] SOI = {(byte) 0xFF, (byte) 0xD8};
    private static final byte[] EOI = {(byte) 0xFF, (byte) 0xD9};
    private static final String TAG = "MjpegInputStream";

    public static MjpegInputStream create(Context context, InputStream is) {
        if (context == null) {
            throw new NullPointerException("Parameter 'context' cannot be null");
        }

        if (is == null) {
            throw new NullPointerException("Parameter 'is' cannot be null");
        }

        return new MjpegInputStream(context, is);
    }

    private MjpegInputStream(Context context, InputStream is) {
        // The buffer size equals the mark limit, so reset() can always return to a mark set up to
        // FRAME_MAX_LENGTH bytes back.
        super(new BufferedInputStream(is, FRAME_MAX_LENGTH));
        mContext = context;
    }

    /**
     * Consumes bytes until mark is found and returns the count read including it, e.g. a mark in
     * bytes 3 to 4 gives 5; gives -1 if not found within FRAME_MAX_LENGTH. On a mismatch the byte
     * may start a new match, as a fill 0xFF before a marker does.
     */
    private int getEndOfMarkPos(byte[] mark) throws IOException {
        int i = 0;
        int markIndex = 0;
        int endOfMarkPos = -1;

        while (i < FRAME_MAX_LENGTH) {
            final byte c = (byte) readUnsignedByte();

            if (c == mark[markIndex]) {
                ++markIndex;

                if (markIndex == mark.length) {
                    // Found the mark.
                    endOfMarkPos = i + 1;
                    break;
                }

            } else {
                markIndex = (c == mark[0]) ? 1 : 0;

            }

            ++i;
        }

        return endOfMarkPos;
    }

    /**
     * Offset where mark starts, e.g. end 5 minus length 2 gives 3, or -1.
     */
    private int getStartOfMarkPos(byte[] mark) throws IOException {
        int endOfMark = getEndOfMarkPos(mark);

        return endOfMark < 0 ?
                -1 :
                (endOfMark - mark.length);
    }

    /**
     * Parses the part header as Properties, so "Content-Length: 1234" is read through the colon
     * separator. Returns -1 if the field is missing, unparsable or the header is empty.
     */
    private int getContentLength(byte[] bytesHeader) {
        int contentLength = -1;

        if ((bytesHeader != null) && (bytesHeader.length != 0)) {
            try {
                final ByteArrayInputStream is = new ByteArrayInputStream(bytesHeader);
                final Properties props = new Properties();

                props.load(is);

                final String strContentLength = props.getProperty("Content-Length", "-1");

                contentLength = Integer.parseInt(strContentLength);

            } catch (Exception ex) {
                Log.e(TAG, String.format("Get Content-Length failed: %s", ex.getMessage()));

            } // end of 'try' block

        } // end of 'if' block

        return contentLength;
    }

    /**
     * Returns null when no frame is found; a read failure, as at the end of the stream, is thrown.
     * The stream is reset to the mark before every real read, so the lookahead scans consume
     * nothing.
     */
    private byte[] readRawJpegFrame() throws IOException {
        int soiMarkStartPos = -1;
        int contentLength = -1;
        byte[] bytesHeader;
        byte[] bytesData = null;

        // Read and skip http header
        mark(FRAME_MAX_LENGTH);

        try {
            // find header length first
            soiMarkStartPos = getStartOfMarkPos(SOI);

        } catch (IOException ex) {
            Log.e(TAG, String.format("Get http header length failed: %s", ex.getMessage()));
            reset();
            throw ex;
        }

        reset();

        // No start marker within the limit; the stream stays at the mark.
        if (soiMarkStartPos < 0) {
            return bytesData;
        }

        bytesHeader = new byte[soiMarkStartPos];
        readFully(bytesHeader);

        // Read Content-Length field and skip the spaces
        reset();

        // Header bytes were read only to parse them; after reset the skip below covers them again.
        contentLength = getContentLength(bytesHeader);

        // Missing or out-of-range length falls back to scanning for the end marker, which caps
        // frames at FRAME_MAX_LENGTH.
        if (contentLength <= 0 || contentLength > FRAME_MAX_LENGTH) {
            //the field of content-length may not exists in http header
            //get content length through find the position of EOI(End of Image)

            // Set EOI position as length
            int eoiMarkEndPos = -1;
            try {
                eoiMarkEndPos = getEndOfMarkPos(EOI);

            } finally {
                reset();
            }

            if (eoiMarkEndPos <= 0) {
                return bytesData;
            }

            // Length runs from the start marker through the end marker, plus one extra byte, e.g.
            // start 10 and end 510 give 501.
            contentLength = eoiMarkEndPos - soiMarkStartPos + 1;
        }

        // Skip HTTP Header and read image data.
        skipBytes(soiMarkStartPos);
        bytesData = new byte[contentLength];
        readFully(bytesData, 0, contentLength);

        return bytesData;
    }

    /**
     * Always returns a frame object; a failed decode yields isSuccess false.
     */
    public MjpegFrame readJpegFrame() throws IOException {
        MjpegFrame frame;

        final byte[] bytes = readRawJpegFrame();

        if (bytes == null) {
            frame = new MjpegFrame();
        } else {
            Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes, 0, bytes.length));
            frame = new MjpegFrame(bmp);
        }

        return frame;
    }

    /**
     * Blocks on Glide's get(), so it must not run on the main thread. Interruption or a failed
     * load gives an unsuccessful frame rather than an exception; the interrupt status is kept.
     */
    public MjpegFrame readJpegFrame(int dstWidth, int dstHeight) throws IOException {
        MjpegFrame frame;

        final byte[] bytes = readRawJpegFrame();

        if (bytes == null) {
            frame = new MjpegFrame();
        } else {
            // Decode bitmap and resize bitmap
            Bitmap bmp = null;

            try {
                //use Glide to resize Bitmap
                bmp = Glide.with(mContext)
                        .load(bytes)
                        .asBitmap()
                        .into(dstWidth, dstHeight)
                        .get();
            } catch (InterruptedException ex) {
                // Keeps the interrupt for the reading thread's owner.
                Thread.currentThread().interrupt();
            } catch (ExecutionException ignored) {

            }

            frame = (bmp != null) ? new MjpegFrame(bmp) : new MjpegFrame();

        }

        return frame;
    }

    /**
     * Drops the context; the resizing read cannot be used after this.
     */
    public void recycle() {
        mContext = null;
    }

    private static final int FRAME_MAX_LENGTH = 200000;

    private Context mContext;
}
