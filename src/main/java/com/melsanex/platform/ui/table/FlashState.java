/*
 * Records a time and an active flag that starts out true.
 */
package com.melsanex.platform.ui.table;

class FlashState {
    long time;
    boolean active;
  
   FlashState(long time) {
        this.active = true;
        this.time = time;
    }
}
