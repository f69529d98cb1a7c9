/*
 * Animates a view along a straight translation while rotating it about the Y axis through a fixed
 * center, using a Camera. initialize turns the Configuration deltas into pixel values and creates
 * the Camera, so it must run before applyTransformation, which interpolates both on each frame.
 */
package ru.belnotra.cardsdk.android.g4.widget.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Translate3dAnimation extends Animation {
	public static final class Configuration {
		public float fromDegrees;
		public float toDegrees;
		
		public float centerX;
		public float centerY;
		
		public float fromXDelta;
		public float toXDelta;
		public float fromYDelta;
		public float toYDelta;
	}
	
  private float mFromXDelta;
  private float mToXDelta;
  private float mFromYDelta;
  private float mToYDelta;
  private Camera mCamera;

  private Configuration mConfig;

  public Translate3dAnimation(Configuration config) {
    mConfig = config;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // Each delta moves linearly with interpolatedTime: from 0 to 100 at 0.25 gives 25.
    float dx = mFromXDelta;
    float dy = mFromYDelta;

    if(mFromXDelta != mToXDelta) {
        dx = mFromXDelta + ((mToXDelta - mFromXDelta) * interpolatedTime);
    }
    if(mFromYDelta != mToYDelta) {
        dy = mFromYDelta + ((mToYDelta - mFromYDelta) * interpolatedTime);
    }

    // From 0 to 180 degrees, time 0.5 gives 90, so the view is edge-on.
    float degrees = mConfig.fromDegrees + ((mConfig.toDegrees - mConfig.fromDegrees) * interpolatedTime);

    float centerX = mConfig.centerX;
    float centerY = mConfig.centerY;
    Camera camera = mCamera;

    Matrix matrix = t.getMatrix();

    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
        t.setAlpha(0.999f);
    }

    camera.save();

    camera.translate(0, 0, 0);
    camera.rotateY(degrees);

    camera.getMatrix(matrix);
    camera.restore();
    // Shifting by minus the center before the camera matrix and back after makes the rotation
    // pivot on (centerX, centerY); the translation is added in the same post step.
    matrix.preTranslate(-centerX, -centerY);
    matrix.postTranslate(dx + centerX, dy + centerY);
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {
     super.initialize(width, height, parentWidth, parentHeight);

     // ABSOLUTE makes resolveSize return the configured value unchanged, so the deltas are in
     // pixels.
     mFromXDelta = resolveSize(Animation.ABSOLUTE, mConfig.fromXDelta, width, parentWidth);
     mToXDelta = resolveSize(Animation.ABSOLUTE, mConfig.toXDelta, width, parentWidth);
     mFromYDelta = resolveSize(Animation.ABSOLUTE, mConfig.fromYDelta, height, parentHeight);
     mToYDelta = resolveSize(Animation.ABSOLUTE, mConfig.toYDelta, height, parentHeight);
     
     mCamera = new Camera();
  }
}
