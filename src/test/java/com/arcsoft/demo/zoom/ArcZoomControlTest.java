/*
 * Checks ArcZoomControl through the ZoomState it updates, for a 300×400 view showing an 800×400
 * bitmap: fitted zoom per axis, clamping between 1 and MAX_ZOOM, the pan kept under a zoom point,
 * and edge flags while a pan is held at a limit.
 */
package com.arcsoft.demo.zoom;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class ArcZoomControlTest {
    private ArcZoomControl mControl;
    private ZoomState mState;

    @Before
    public void fitAWideBitmapInATallView() {
        ArcAspectQuotient aspectQuotient = new ArcAspectQuotient();
        // Bitmap aspect 800/400 = 2 over view aspect 300/400 = 0.75 gives the quotient 8/3 used
        // below.
        aspectQuotient.updateAspectQuotient(300, 400, 800, 400);
        mControl = new ArcZoomControl(null);
        mControl.setAspectQuotient(aspectQuotient);
        mState = mControl.getZoomState();
    }

    @Test
    public void zoomFitsTheBitmapAndKeepsItsAspect() {
        // The bitmap is 8/3 the view's aspect: at zoom 1 it spans the width, and 3/8 of the height
        assertEquals(1f, mState.getZoomX(8f / 3), 0.0001f);
        assertEquals(3f / 8, mState.getZoomY(8f / 3), 0.0001f);
    }

    @Test
    public void zoomStaysBetweenFitAndTheMaximum() {
        mControl.zoom(10f, 0.5f, 0.5f);
        assertEquals(ArcZoomControl.MAX_ZOOM, mState.getZoom(), 0.0001f);
        mControl.zoom(0.01f, 0.5f, 0.5f);
        // Zooming out past 1 clamps to the fit and leaves the pan centred at 0.5.
        assertEquals(1f, mState.getZoom(), 0.0001f);
        assertEquals(0.5f, mState.getPanX(), 0.0001f);
    }

    @Test
    public void zoomKeepsThePointUnderTheFingers() {
        // The bitmap point 0.25 stays under the view's left quarter: pan + (0.25 - 0.5) / 2 = 0.25
        mControl.zoom(2f, 0.25f, 0.5f);
        assertEquals(0.375f, mState.getPanX(), 0.0001f);
    }

    @Test
    public void panStopsAtTheEdgesAndSaysWhich() {
        mControl.pan(0.3f, 0.3f);
        assertEquals(0.5f, mState.getPanX(), 0.0001f);
        // At zoom 1 there is no room to pan, so a push right and down is held at 0.5 and flags
        // both those edges.
        assertEquals(ZoomState.EDGE_RIGHT | ZoomState.EDGE_BOTTOM, mState.getEffectDirection());

        mControl.zoom(2f, 0.5f, 0.5f);
        mControl.pan(-0.1f, 0f);
        assertEquals(0.45f, mState.getPanX(), 0.0001f);
        assertEquals(0, mState.getEffectDirection());
        mControl.pan(-1f, 0f);
        // At zoom 2 a push left stops at 0.25 and flags the left edge.
        assertEquals(0.25f, mState.getPanX(), 0.0001f);
        // The zoomed height is still smaller than the view's, so it stays centred
        assertEquals(0.5f, mState.getPanY(), 0.0001f);
        assertEquals(ZoomState.EDGE_LEFT, mState.getEffectDirection());

        mControl.endPan();
        // endPan clears the edge flags.
        assertEquals(0, mState.getEffectDirection());
    }
}
