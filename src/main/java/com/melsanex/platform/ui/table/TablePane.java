/*
 * Hosts a Table on a reusable canvas and routes mouse and scroll events to it through an
 * InputHandler. Canvases come from a static pool shared by all panes: attachCanvas runs when the
 * pane joins a scene, detachCanvas when it leaves one or is destroyed. Paint requests set a flag
 * and post a high-priority task through UIUpdater, which has the table draw through the
 * FXGraphics2D wrapping the current canvas. The table cursor's cursor property drives the pane
 * cursor, and the canvas cursor is bound to the pane's.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.Enums;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.fx.CursorProvider;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.Destroyable;
import com.melsanex.platform.databean.cell.UIUpdater;
import com.melsanex.platform.databean.cell.UIUpdater.Task;
import com.melsanex.platform.sdk.common.X11Colors;

import control.InputHandler;
import control.TableController;
import host.TableHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

public class TablePane extends Pane implements Destroyable, TableHost {
    /**
     * Package-visible so CanvasRefresher can stop rescheduling once it is set.
     */
    boolean disposed = false;
    private boolean waiting = false;
    private Table table;
    InputHandler inputHandler;
    private FXGraphics2D graphics;
    PriceCanvas priceCanvas;
    
    /**
     * Bound in setTable; its listener sets the pane cursor on the FX thread.
     */
    private ObjectProperty tableCursor = new SimpleObjectProperty();
    
    public TablePane() {
        setCache(false);
        this.inputHandler = new InputHandler();
        addEventHandler(MouseEvent.ANY, inputHandler);
        addEventHandler(ScrollEvent.ANY, inputHandler);
        Scheduler.schedule(new CanvasRefresher(this), 30000);
        // Leaving a scene returns the canvas to the pool; joining one takes a canvas, marks the
        // table layout dirty and repaints.
        sceneProperty().addListener((ChangeListener)(src, old, scene)->{
            if (scene==null) {
                detachCanvas();
            } else {
                attachCanvas();
                if (table != null) table.layoutDirty = true;
                requestRepaint();
            }
        });

        tableCursor.addListener((ChangeListener)(src, old, cur)->{        
            UIUtil.runOnFxThread(()->{
                if (cur==null) setCursor(null);
                else setCursor(((CursorProvider)cur).get(UIUtil.largeCursors));
            });
        });
        
    }
    
    public void setTable(Table table) {
        if (this.table != null) {
            tableCursor.unbind();
        }
        this.table = table;
        // The object from table.getCursor() becomes the input controller, and its cursorProperty
        // drives tableCursor.
        inputHandler.setController(table.getCursor());
        tableCursor.bind(table.getCursor().cursorProperty());
    }

    private boolean repaintPending = false;
    public void requestRepaint() {
        repaintPending = true;

        // Several requests before the task runs give one paint: the first run clears the flag, so
        // any later run of the same task returns early.
        UIUpdater.postAndReplaceHighPriority(repaintTask);
    }

    // Paints the table onto the attached canvas; skipped when no repaint was requested
    private Task repaintTask = () -> {
        // The flag is cleared before the paint, so a request made during it posts a new paint.
        if (!repaintPending) return;
        repaintPending = false;
        Table table = this.table;
        FXGraphics2D graphics = this.graphics;
        // Without a canvas, a table or a live table the paint is dropped with the flag already
        // cleared, so a later request is needed.
        if (graphics == null || table == null || table.isDestroyed()) return;
        // Exceptions from the table are printed and not passed on to the updater.
        try {
            table.resize(graphics, new CellBounds(getWidth(), getHeight()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    @Override
    public void resize(double w, double h) {
        // The table's content size follows every layout resize, separately from painting.
        super.resize(w, h);
        if (this.table != null) {
            this.table.setContentSize(new CellBounds(w, h));
        }
    }

    @Override
    public void handleMouse(MouseEvent evt) {
        if (currentController() != null) {
            currentController().handleMouse(evt);
        }
    }

    @Override
    public void destroy() {
        // Repeat calls return at once.
        if (this.disposed) return;
        this.disposed = true;
        // setTable must have been called before, or this throws before any cleanup.
        this.table.destroy();
        cursorProperty().unbind();
        try {
            inputHandler.setController((TableController)null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        removeEventHandler(MouseEvent.ANY, inputHandler);
        removeEventHandler(ScrollEvent.ANY, inputHandler);        
        // Returns the canvas to the shared pool so another pane can use it.
        detachCanvas();
    }

    public void setWaiting(boolean waiting) {
        // An unchanged value is ignored, so repeated calls do not reset the cursor.
        if (waiting == this.waiting) return;
        this.waiting = waiting;
        if (this.waiting) {
            TableController controller = currentController();
            if (controller != null) {
                controller.setCursor(Enums.Cursor.WAIT);                
            } else {
                setCursor(Enums.Cursor.WAIT.get(true));
            }
        } else {
            TableController controller = currentController();
            if (controller != null) {
                controller.resetCursor();                
            } else {
                setCursor(null);
            }
        }
    }    

    private TableController currentController() {
        if (this.inputHandler == null) return null;
        return this.inputHandler.getController();
    }
    
    // Takes a canvas from the shared pool (or creates one) and attaches it to this pane
    protected void attachCanvas() {
        // When the pool has canvases, the first is taken and removed from the pool; otherwise the
        // canvas comes from the search below or is newly created.
        synchronized(canvasPool) {        
            for(final Iterator iter = canvasPool.iterator(); iter.hasNext();) {
                this.priceCanvas = (PriceCanvas)iter.next();
                break;
            }
            if (this.priceCanvas == null) {
                for(int i=0, n=canvasPool.size(); i < n; i++) {
                    PriceCanvas pc = (PriceCanvas)canvasPool.get(i);
                    if (!Util.compare(pc.getUserData(), "priceGraph")) {
                        this.priceCanvas = pc;            
                        break;
                    }
                }
                if (this.priceCanvas != null) {
                    canvasPool.remove(this.priceCanvas);
                } else {
                    this.priceCanvas = new PriceCanvas();
                }
            } else {
                canvasPool.remove(this.priceCanvas);
            }
        }
        // Setting host lets the canvas follow this pane's size when it is resized.
        this.priceCanvas.host = this;
        // Rebuilt for each attached canvas; repaintTask draws through it.
        this.graphics = new FXGraphics2D(this.priceCanvas.getGraphicsContext2D(), this);
        // A canvas taken back before its deferred removal ran is still a child.
        if (!getChildren().contains(this.priceCanvas)) getChildren().addAll(this.priceCanvas);
        this.priceCanvas.cursorProperty().unbind();
        // The canvas shows the pane's cursor, which tableCursor and setWaiting set.
        this.priceCanvas.cursorProperty().bind(cursorProperty());
    }

    // Clears the canvas and returns it to the shared pool
    protected void detachCanvas() {
        // Nothing to do when no canvas is attached, as for destroy after the pane has left its
        // scene.
        if (this.priceCanvas == null) return;
        PriceCanvas canvas = this.priceCanvas;
        this.graphics.setColor(X11Colors.BLACK);
        // The canvas is cleared before pooling so the next pane does not show this table's image.
        this.graphics.clearRect(0, 0, (int)getWidth(), (int)getHeight()+1);
        this.graphics.dispose();
        this.priceCanvas.cursorProperty().unbind();
        this.priceCanvas.host = null;
        this.graphics = null;
        // Synchronized because the pool is static and shared by every pane.
        synchronized(canvasPool) {
            canvasPool.add(this.priceCanvas);
            this.priceCanvas = null;
        }
        // The canvas is removed later on the FX thread instead of during this call, unless this
        // pane has taken it back meanwhile.
        UIUtil.runLaterOnFxThread(()->{ if (canvas != this.priceCanvas) getChildren().remove(canvas); });        
    }
    /**
     * Detached canvases waiting to be reused by any pane.
     */
    private static List canvasPool = new ArrayList();    
}
