/*
 * Detects steps from a stream of three-axis accelerometer samples and derives an intensity level
 * from 0 to 3. Each addAccel call high-pass filters the sample and keeps one window of per-axis
 * history, and every mFps frames it picks a dominant axis. It smooths that axis's value and
 * reports a step through the callback when the value crosses zero after a peak beyond the
 * threshold. Step flags are kept for mFps times mSecs frames and feed a hysteresis stage whose
 * result getIntensity returns. The callback must be set before any sample that can produce a step.
 */
package com.dralato.bgdevice;

import java.util.ArrayList;
import java.util.LinkedList;

public class StepFilter {
    /**
     * Weight of the first-order high-pass filter applied in addAccel; x, y and z hold the filtered
     * values.
     */
    private float mFilterConstant = 0.0f;
    private float x;
    private float y;
    private float z;
    private float mStepThreshold = 5.0f;
    /**
     * Frames since the last reported step, used by detectStep as a refractory period.
     */
    private int mFramesSinceLastStep = 0;
    private int mFrameCount=0;
    private int mFps=20;
    private int mSecs=2;
    /**
     * Axis used for detection: 1 is x, 2 is y and 3 is z.
     */
    private int mDomAxis = 1;
    private int mLastDomAxis = 1;
    private int mCurrentIntensity = 0;
    private float lastx;
    private float lasty;
    private float lastz;

    private LinkedList<Boolean> stepdata = new LinkedList<Boolean>();
    private LinkedList<Float> xhistory = new LinkedList<Float>();
    private LinkedList<Float> yhistory = new LinkedList<Float>();
    private LinkedList<Float> zhistory = new LinkedList<Float>();

    private java.util.List<Float> domHistory = new ArrayList<Float>();
    private IStepCallback mStepCallback;

    public void setStepCallback(IStepCallback cb) {
        mStepCallback = cb;
    }

    public StepFilter() {
        float sampleFreq = 20.0f;                     // sample frequency in Hz
        float cutOffFreq = 2.0f;                      // cut off frequency in Hz
        float RC = 1.0f / cutOffFreq;
        float dt = 1.0f / sampleFreq;
        // With the defaults RC is 0.5 and dt is 0.05, so the constant is 0.5 / 0.55, about 0.909.
        mFilterConstant = RC / (dt + RC);

        mFramesBetweenSteps = 6;
        mStepThreshold = 5.0f;
    }

    public StepFilter(float sampleFreq, float cutOffFreq, int /* in frames */ framesBetweenSteps, float stepThreshold) {
        float RC = 1.0f / cutOffFreq;
        float dt = 1.0f / sampleFreq;
        mFilterConstant = RC / (dt + RC);
        // The rate is truncated to whole frames (25.5 Hz gives 25); it sizes the history windows
        // and the axis re-pick interval.
        mFps = (int)sampleFreq;
        mFramesBetweenSteps = framesBetweenSteps;
        mStepThreshold = stepThreshold;
    }

    /**
     * Uses the filtered values, not the raw input.
     */
    public float magnitude() {
        return (float) Math.sqrt(x*x + y*y + z*z);
    }

    private float mDomAxisValue = 0.0f;

    /**
     * Bounded FIFO: once the list holds length items, the oldest is dropped before the new value
     * is appended.
     */
    private void addAxisHistory(java.util.List<Float> axishistory, float value, int length) {
        if (axishistory.size() > length - 1) {
            axishistory.remove(0);
        }
        axishistory.add(value);
    }

    /**
     * Sums absolute filtered values over a full window. Strict comparisons mean a tie keeps the
     * previous axis, and a new axis is adopted only if its sum exceeds 1.5 times the old one.
     * Example: sums x=10 and y=14 stay on x, while y=16 switches to y.
     */
    private void pickDominantAxis(int length) {
        if (xhistory.size() < length) {
            return;
        }
        float sumx=0,sumy=0,sumz=0;
        for (Float value : xhistory) {
            sumx += Math.abs(value);
        }
        for (Float value : yhistory) {
            sumy += Math.abs(value);
        }
        for (Float value : zhistory) {
            sumz += Math.abs(value);
        }
        boolean usex, usey, usez;
        usex = sumx > sumy && sumx > sumz;
        usey = sumy > sumx && sumy > sumz;
        usez = sumz > sumx && sumz > sumy;
        if (usex) {
            mDomAxis = 1;
        }
        if (usey) {
            mDomAxis = 2;
        }
        if (usez) {
            mDomAxis = 3;
        }
        if(mDomAxis != mLastDomAxis) { //keep last axis unless current is 3/2 times bigger
            java.util.List<Float> sums=new ArrayList<Float>();
            sums.add(sumx);sums.add(sumy);sums.add(sumz);
            float sumDomAxis = sums.get(mDomAxis -1);
            float sumLastDomAxis = sums.get(mLastDomAxis -1);
            if(sumDomAxis > 1.5f * sumLastDomAxis) {
                mLastDomAxis = mDomAxis;
            } else {
                mDomAxis = mLastDomAxis;
            }
        }
    }

    private int mFramesBetweenSteps = 6;

    /**
     * Needs more than framesBetweenSteps smoothed values and at least that many frames since the
     * last step. A step is then a zero crossing in either direction where one of the last
     * framesBetweenSteps values reached the threshold on the side being left.
     */
    private boolean detectStep(float threshold, int framesBetweenSteps) {
        if (domHistory.size() <= framesBetweenSteps) {
            return false;
        }
        int endIndex = domHistory.size();
        int startIndex = endIndex - framesBetweenSteps;
        if(mFramesSinceLastStep < framesBetweenSteps) return false;
        //crossed zero going negative
        if (domHistory.get(endIndex-2) >= 0 && domHistory.get(endIndex-1) < 0) {
            for(int i=startIndex;i<endIndex;i++) {
                if(domHistory.get(i) >= threshold) {
                    //dom axis value reached the threshold (good quality step) so mark as a step
                    mFramesSinceLastStep = 0;
                    return true;
                }
            }
        }
        //crossed zero going positive
        if(domHistory.get(endIndex-2) < 0 && domHistory.get(endIndex-1) >= 0) {
            for(int i=startIndex;i<endIndex;i++) {
                if(domHistory.get(i) <= -threshold) {
                    //dom axis value reached the negative threshold (good quality step) so mark as a step
                    mFramesSinceLastStep = 0;
                    return true;
                }
            }
        }
        return false;
    }

    public void addAccel(float ix, float iy, float iz) {
        boolean didStep;
        // High-pass form: the filtered value decays by the constant and adds the change in raw
        // input, so steady gravity fades out; lastx must still hold the previous raw sample here.
        x = mFilterConstant * (x + ix - lastx);
        y = mFilterConstant * (y + iy - lasty);
        z = mFilterConstant * (z + iz - lastz);
        mFrameCount++;
        // Incremented before detectStep, so with the default of 6 the first step can come no
        // earlier than the sixth frame after the last one.
        mFramesSinceLastStep++;
        // update dominant axis every second
        addAxisHistory(xhistory, x, mFps);
        addAxisHistory(yhistory, y, mFps);
        addAxisHistory(zhistory, z, mFps);
        if(mFrameCount % mFps == 0) {
            pickDominantAxis(mFps);
        }

        float currentAxisValue=0.0f;
        switch(mDomAxis) {
            case 1:
                currentAxisValue = x;
                break;
            case 2:
                currentAxisValue = y;
                break;
            case 3:
                currentAxisValue = z;
                break;
        }

        // The blend factor grows with the gap, capped at 0.5. Example: smoothed 0 and current 4
        // give t=0.2 and 0.8, while a gap of 20 gives t=0.5 and 10.
        float lerp = Math.min(Math.abs(currentAxisValue - mDomAxisValue), 10.0f) * 0.05f;
        mDomAxisValue = lerp(mDomAxisValue, currentAxisValue ,lerp);
        lastx = ix;
        lasty = iy;
        lastz = iz;
        addAxisHistory(domHistory, mDomAxisValue, mFps);
        didStep = detectStep(mStepThreshold, mFramesBetweenSteps);
        if(didStep) {
            mStepCallback.didStep();
        }
        addStepTick(didStep);  //record if a step occurred for intensity calculations
        ComputeStepHistoryIntensity();
    }

    public void addStepTick(boolean didStep) {
        // Keeps mFps * mSecs flags, 40 at 20 Hz.
        if (stepdata.size() > mFps * mSecs -1) { //2 secs worth of data
            stepdata.remove(0);
        }
        stepdata.add(didStep);
    }

    private float mLerpIntensity=0;
    private float mLastIntensity=0;

    /**
     * Waits for a full window, then maps the step count to a target: 4 or more gives 3, exactly 3
     * gives 2, 1 or 2 give 1, and none gives 0.
     */
    private void ComputeStepHistoryIntensity() {
        if(stepdata.size() < mFps * mSecs) {
            return;
        }
        int numSteps=0;
        for (Boolean didStep: stepdata) {
            if(didStep) numSteps++;
        }
        float computedIntensity=0;
        if(numSteps >= 4) {
            computedIntensity = 3.0f;
        } else
        if(numSteps >= 3) {
            computedIntensity = 2.0f;
        } else
        if(numSteps >= 1) {
            computedIntensity = 1.0f;
        } else {
            computedIntensity = 0.0f;
        }
        // Moves halfway toward the target each frame, so from 0 toward 3 it reads 1.5, then 2.25,
        // then 2.625.
        mLerpIntensity = lerp(mLerpIntensity, computedIntensity, 0.5f);

        //compare against the last intensity level to pick rising or falling thresholds
        if(mLastIntensity < mLerpIntensity) {
            //rising: step up once the upper threshold is passed
            if(mLerpIntensity > 2.3f) {
                mCurrentIntensity = 3;
            } else if(mLerpIntensity > 1.3f) {
                mCurrentIntensity = 2;
            } else if(mLerpIntensity > 0.7f) {
                mCurrentIntensity = 1;
            }
        }
        if(mLastIntensity > mLerpIntensity) {
            //falling: step down once below the lower threshold
            if(mLerpIntensity < 0.2f) {
                mCurrentIntensity = 0;
            } else if(mLerpIntensity < 0.8f) {
                mCurrentIntensity = 1;
            } else if(mLerpIntensity < 1.8f) {
                // Only lowers level 3 to 2 and leaves lower levels as they are.
                mCurrentIntensity = Math.min(mCurrentIntensity, 2);
            }
        }
        // Stores the integer level, so the next frame compares the smoothed value against the
        // current level. Example: at level 1, a smoothed 1.5 passes 1.3 and gives level 2. It then
        // stays 2 until it falls below 0.8.
        mLastIntensity = mCurrentIntensity;
    }

    public int getIntensity() {
        return mCurrentIntensity;
    }
    /**
     * Linear interpolation: t=0 returns a and t=1 returns b.
     */
    float lerp(float a, float b, float t) {
        return (b - a) * t + a;
    }
}
