/*
 * Flags a message as a repeat when the same text arrives within one second of the previous call,
 * using static state shared by every caller.
 */
package app.utils;

public class ContinuousImChecker {
	private static String message;
	private static long time=0;
	public static boolean isContinuousIm(String messageIn) {
	    long timeNow = System.currentTimeMillis();   
	    boolean result=false;
        // The first call only records time and text, so it never counts as a repeat.
        if(time==0){
            time=timeNow;
            message=messageIn;
        }else if ( ((timeNow - time) < 1000)&&message.equals(messageIn)) {   
            Logger.i("ContinuousIMCheck", "time space :"+(timeNow-time));
            time=timeNow;
            message=messageIn;
            result=true;
        }else{
            time=timeNow;
            message=messageIn;
        }
	    
	    return result;   
	}
}
