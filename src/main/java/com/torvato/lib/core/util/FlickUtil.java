/*
 * Classifies a touch gesture as one of eight swipe directions or none, keeping the down position
 * and a moved flag in static fields between calls. The caller must pass the events of a gesture in
 * order: ACTION_DOWN records the start, ACTION_MOVE marks movement, and only ACTION_UP can return
 * a direction, while every other call returns MOTION_NONE. Because the state is static, all
 * callers share one gesture at a time.
 */
package com.torvato.lib.core.util;

import android.view.MotionEvent;

public class FlickUtil {
    public static final int MOTION_NONE = 0;
    public static final int MOTION_UP = 1;
    public static final int MOTION_DOWN = 2;
    public static final int MOTION_LEFT = 3;
    public static final int MOTION_RIGHT = 4;
    public static final int MOTION_LEFT_UP = 5;
    public static final int MOTION_LEFT_DOWN = 6;
    public static final int MOTION_RIGHT_UP = 7;
    public static final int MOTION_RIGHT_DOWN = 8;
    private static boolean m_bMotionMoved = false;
    private static float m_nMotionStartX = 0;
    private static float m_nMotionStartY = 0;

    public static int onViewFlick(MotionEvent event) {
        int m_nMotionType = MOTION_NONE;
        // Minimum travel, in the event's coordinate units, needed on at least one axis for a swipe
        // to count.
        int nDragMinimum = 120;
        float curX = event.getX();
        float curY = event.getY();
        float pointSlope = 0f;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            m_bMotionMoved = false;
            m_nMotionStartX = event.getX();
            m_nMotionStartY = event.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            m_bMotionMoved = true;
            break;
        case MotionEvent.ACTION_UP:
            // An up with no move in between is a tap and yields MOTION_NONE.
            if (!m_bMotionMoved) {
                break;
            }
            if (nDragMinimum > Math.abs(curX - m_nMotionStartX)) {
                if (nDragMinimum > Math.abs(curY - m_nMotionStartY)) {
                    return MOTION_NONE;
                }
            }
            // Screen y grows downward, so curY greater than the start y means down; the quadrant
            // found here is reduced to a single axis below.
            if (curX > m_nMotionStartX && curY > m_nMotionStartY) {
                m_nMotionType = MOTION_RIGHT_DOWN;
            } else if (curX < m_nMotionStartX && curY > m_nMotionStartY) {
                m_nMotionType = MOTION_LEFT_DOWN;
            } else if (curX < m_nMotionStartX && curY < m_nMotionStartY) {
                m_nMotionType = MOTION_LEFT_UP;
            } else if (curX > m_nMotionStartX && curY < m_nMotionStartY) {
                m_nMotionType = MOTION_RIGHT_UP;
            } else if (curX == m_nMotionStartX && curY > m_nMotionStartY) {
                m_nMotionType = MOTION_DOWN;
            } else if (curX > m_nMotionStartX && curY == m_nMotionStartY) {
                m_nMotionType = MOTION_RIGHT;
            } else if (curX == m_nMotionStartX && curY < m_nMotionStartY) {
                m_nMotionType = MOTION_UP;
            } else if (curX < m_nMotionStartX && curY == m_nMotionStartY) {
                m_nMotionType = MOTION_LEFT;
            }
            // A slope above 1 maps a diagonal to vertical, otherwise to horizontal (exactly 1 is
            // horizontal); e.g. dx 150, dy -200 gives 1.33 and RIGHT_UP becomes UP, while dx 200,
            // dy 100 gives 0.5 and RIGHT_DOWN becomes RIGHT. A zero dx makes the float division
            // give infinity, which counts as vertical.
            pointSlope = (Math.abs(curY - m_nMotionStartY) / Math.abs(curX - m_nMotionStartX));
            if (1 < pointSlope) {
                switch (m_nMotionType) {
                case MOTION_LEFT_UP:
                    m_nMotionType = MOTION_UP;
                    break;
                case MOTION_LEFT_DOWN:
                    m_nMotionType = MOTION_DOWN;
                    break;
                case MOTION_RIGHT_UP:
                    m_nMotionType = MOTION_UP;
                    break;
                case MOTION_RIGHT_DOWN:
                    m_nMotionType = MOTION_DOWN;
                    break;
                default:
                    break;
                }
            } else {
                switch (m_nMotionType) {
                case MOTION_LEFT_UP:
                    m_nMotionType = MOTION_LEFT;
                    break;
                case MOTION_LEFT_DOWN:
                    m_nMotionType = MOTION_LEFT;
                    break;
                case MOTION_RIGHT_UP:
                    m_nMotionType = MOTION_RIGHT;
                    break;
                case MOTION_RIGHT_DOWN:
                    m_nMotionType = MOTION_RIGHT;
                    break;
                default:
                    break;
                }
            }
            break;
        default:
            break;
        }
        return m_nMotionType;
    }
}
