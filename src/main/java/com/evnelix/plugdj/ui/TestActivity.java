/*
 * Draws a remote background image onto a TextureView. The image is downloaded and decoded on the
 * PlugDJ scheduler, then handed to the main thread, while the surface callbacks flip a ready flag.
 * Whichever of the two arrives last triggers the single draw, and nothing redraws on resize or
 * later frames.
 */
package com.evnelix.plugdj.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.TextureView;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class TestActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {
    private TextureView textureView;
    /**
     * Null until the decoded image arrives. decodeStream can also yield null, in which case
     * nothing is ever drawn.
     */
    private volatile Bitmap background;
    private boolean surfaceReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        textureView = findViewById(R.id.scene_tv);
        textureView.setSurfaceTextureListener(this);

        PlugDJ.getScheduler().execute(() -> {
            try (InputStream in = new URL("https://cdn.example/_/static/images/community/custom/2014hw/background.29748a148b0c5440ddc5899e07bc32b1a1d4b86c.jpg").openStream()) {
            Bitmap bm=BitmapFactory.decodeStream(in);
            // Assignment and drawing happen on the main thread, the same thread the surface
            // callbacks use, so the ready check sees a consistent pair.
            PlugDJ.runOnMainThread(() -> {
                background = bm;
                drawBackground();
            });
            } catch (IOException e) {
                e.printStackTrace();
            }

        });
    }

    private void drawBackground() {
        if (surfaceReady && background != null) {
            Canvas canvas = textureView.lockCanvas();
            // Centres the image horizontally and puts its bottom edge 50 px below the canvas
            // bottom. For example, a 1080x1920 canvas and a 1600x1200 image give a translation of
            // (-260, 770).
            canvas.translate((canvas.getWidth() - background.getWidth())/2, (canvas.getHeight() - background.getHeight()) + 50);
            canvas.drawBitmap(background,  0,0, null);
            textureView.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        surfaceReady = true;
        drawBackground();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        surfaceReady = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
