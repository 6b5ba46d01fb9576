/*
 * Rebuilds a table pane's children on the FX thread, resetting its input handler and leaving the
 * canvas as the only child; TablePane schedules the first run.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.Scheduler;

import javafx.application.Platform;

// Periodically re-adds the pane's canvas and reschedules itself until the pane is disposed
class CanvasRefresher implements Runnable {
    final TablePane owner;
    
    CanvasRefresher(TablePane owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        if (this.owner.disposed) return;
        if (this.owner.getScene() != null && this.owner.priceCanvas != null) {
            Platform.runLater(()-> {    
                // Checked again because the canvas may be detached before this deferred task runs.
                if (this.owner.priceCanvas == null || this.owner.getScene() == null) return;  
                this.owner.inputHandler.reset();
                this.owner.getChildren().clear();
                this.owner.getChildren().add(this.owner.priceCanvas);
            });
        }
        Scheduler.schedule(this, 30000);
    }
}
