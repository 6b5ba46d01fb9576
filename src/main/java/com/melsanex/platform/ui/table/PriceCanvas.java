/*
 * A resizable canvas that a TablePane draws on; on resize it rounds sizes to one decimal, takes
 * its host's size when they differ and asks the host to lay out and repaint.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.Util;

import javafx.scene.canvas.Canvas;

class PriceCanvas extends Canvas {
    TablePane host;
    PriceCanvas() {
        setCache(false);
        instanceCount++;
    }
    
    public boolean isResizable() {
        return true;
    }    

    @Override
    public void resize(double w, double h) {
        w = Util.roundDouble(w, 1);
        h = Util.roundDouble(h, 1);
        super.resize(w, h);
        if (this.host == null) return;
        if (Util.roundDouble(this.host.getWidth(), 1) != w || Util.roundDouble(this.host.getHeight(), 1) != h) {
            setWidth(this.host.getWidth());
            setHeight(this.host.getHeight());
        }
        // Sizes of 10 or less skip the layout and repaint.
        if (getWidth() <= 10 || getHeight() <= 10) return;
        try {
            this.host.layout();
            this.host.requestRepaint();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    static int instanceCount = 0;    
}
