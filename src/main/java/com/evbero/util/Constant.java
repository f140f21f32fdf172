/*
 * Shared constants: two int ranges, char flags written as the characters '0' and '1', and int
 * codes for button states and color ids.
 */
package com.evbero.util;

public class Constant {
    /**
     * control_start and control_end bound one int range (85 to 170); AUDIO_START and AUDIO_END
     * bound a narrower one (90 to 165) that lies inside it.
     */
    public  static  final  int control_start=85;
    public  static  final  int control_end=170;
    public  static  final  int AUDIO_START=90;
    public  static  final  int AUDIO_END=165;
    /**
     * The data-type, status and display flags are char values, so they must be compared against
     * the characters '0' and '1', not the ints 0 and 1.
     */
    public  static  final  char DATATYPE_CONTROL='1';
    public  static  final  char DATATYPE_AUDIO='0';
    public  static  final  char STATUS_OPEN='1';
    public  static  final  char STATUS_CLOSE='0';

    //按钮状态信息
    public  static  final  int BUTTON_STATUS_NONE=0;
    /**
     * Button states run from 0 to 15 with no gaps and no repeated value, so one int holds exactly
     * one state.
     */
    public  static  final  int BUTTON_STATUS_POWER1=1;
    public  static  final  int BUTTON_STATUS_POWER2=2;
    public  static  final  int BUTTON_STATUS_LIGHT_OUT=3;
    public  static  final  int BUTTON_STATUS_LIGHT_IN=4;
    public  static  final  int BUTTON_STATUS_LIGHT_COLORE=5;
    public  static  final  int BUTTON_STATUS_TEMP_UP=6;
    public  static  final  int BUTTON_STATUS_TEMP_DOWN=7;
    public  static  final  int BUTTON_STATUS_LIGHT_CF=8;
    public  static  final  int BUTTON_STATUS_MIN_UP=9;
    public  static  final  int BUTTON_STATUS_MIN_DOWN=10;
    public  static  final  int BUTTON_STATUS_HOUR_UP=11;
    public  static  final  int BUTTON_STATUS_HOUR_DOWN=12;
    public  static  final  int BUTTON_STATUS_SEAT=13;
    public  static  final  int BUTTON_STATUS_BEZEL=14;
    public  static  final  int BUTTON_STATUS_RESERVATION=15;


    public  static  final  char SHOW_SET_TEMP='0';
    public  static  final  char SHOW_EVT_TEMP='1';
    public  static  final  int COLOR_ID_DEFAULT=0;
    public  static  final  int COLOR_ID_AUTO=1;
    /**
     * Color ids are not in name order: G is 2 and R is 3, GB is 6 and RB is 7. Use the named
     * constants rather than assuming a sequence.
     */
    public  static  final  int COLOR_ID_R=3;
    public  static  final  int COLOR_ID_G=2;
    public  static  final  int COLOR_ID_B=4;
    public  static  final  int COLOR_ID_RG=5;
    public  static  final  int COLOR_ID_RB=7;
    public  static  final  int COLOR_ID_GB=6;
    public  static  final  int COLOR_ID_DIY=8;
    public  static  final  char SHOW_F='0';
    public  static  final  char SHOW_C='1';
}
