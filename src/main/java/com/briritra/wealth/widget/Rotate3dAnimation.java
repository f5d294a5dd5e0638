/*
 * Rotates a view about one axis with a 3D camera, sweeping linearly from the start angle to the
 * end angle and pivoting on the given centre. rollType 0 picks X, 1 picks Y, and any other value
 * picks Z. The camera is created in initialize, which the animation framework calls before any
 * frame is drawn.
 */
package com.briritra.wealth.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 3D翻转动画，rollType: 0绕X轴，1绕Y轴，2绕Z轴
 */
public class Rotate3dAnimation extends Animation {
    private final int mRollType;
    private final float mFromDegrees, mToDegrees;
    private final float mCenterX, mCenterY;
    private Camera mCamera;

    public Rotate3dAnimation(int rollType, float fromDegrees, float toDegrees, float centerX, float centerY) {
        mRollType = rollType;
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // From 0 to 90 degrees, an interpolated time of 0.5 gives 45.
        float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        // save and restore undo this frame's rotation, so angles do not build up across frames.
        mCamera.save();
        switch (mRollType) {
            case 0:
                mCamera.rotateX(degrees);
                break;
            case 1:
                mCamera.rotateY(degrees);
                break;
            default:
                mCamera.rotateZ(degrees);
                break;
        }
        mCamera.getMatrix(matrix);
        mCamera.restore();
        // Moving the centre to the origin before the rotation and back after it makes the view
        // turn about (centerX, centerY) instead of its top-left corner.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
