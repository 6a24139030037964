/*
 * Labels stored as a LocationEvent's type, separating location changes from close-range reads.
 */
package com.zebra;

public class EventType {

   public static String LOCATION = "Location";
   public static String CLOSE_RANGE = "CloseRange";
   
}
