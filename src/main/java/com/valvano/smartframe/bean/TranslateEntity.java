/*
 * Carries a pair of float crop offsets plus an int code named what. The two-argument constructor
 * leaves what at 0, so callers that switch on what must avoid using 0 as a meaningful code.
 */
package com.valvano.smartframe.bean;

public class TranslateEntity {

    private int what;

    public TranslateEntity(float translateScaleX, float translateScaleY) {
        this.translateScaleX = translateScaleX;
        this.translateScaleY = translateScaleY;
    }

    public TranslateEntity(int what, float translateScaleX, float translateScaleY) {
        this.what = what;
        this.translateScaleX = translateScaleX;
        this.translateScaleY = translateScaleY;
    }

    /**
     * Both offsets are declared after the constructors but are still plain fields set by them.
     */
    private float translateScaleX;

    private float translateScaleY;


    public float getTranslateScaleX() {
        return translateScaleX;
    }

    public void setTranslateScaleX(float translateScaleX) {
        this.translateScaleX = translateScaleX;
    }

    public float getTranslateScaleY() {
        return translateScaleY;
    }

    public void setTranslateScaleY(float translateScaleY) {
        this.translateScaleY = translateScaleY;
    }

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    /**
     * Text form lists what first, then both offsets.
     */
    @Override
    public String toString() {
        return "TranslateEntity{" +
                "what=" + what +
                ", translateScaleX=" + translateScaleX +
                ", translateScaleY=" + translateScaleY +
                '}';
    }
}
