package org.belritia.util;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javax.swing.JComponent;

public class RobotUtils {

    private static final int delayLength = 2;


    /***
     * This method causes the mouse to slowly move to target.
     * @param target
     * @throws AWTException
     */
    public static void moveMouseToTarget(JComponent target) throws AWTException {
        Robot r = new Robot();
        // Integer division picks the centre: a 101-pixel-wide component at x 300 gives 350. The
        // component must be showing on screen.
        int targetX = (int) (target.getLocationOnScreen().getX() + target.getWidth() / 2);
        int targetY = (int) (target.getLocationOnScreen().getY() + target.getHeight() / 2);
        moveTo(targetX, targetY, r);
    }

    public static void moveMouseToTarget(Point target) throws AWTException {
        Robot r = new Robot();
        int targetX = (int) target.getX();
        int targetY = (int) target.getY();
        moveTo(targetX, targetY, r);
    }

    public static void moveMouseHoldReleaseBetweenEntities(Point first, Point second) throws AWTException {

        Robot r = new Robot();
        int targetX = (int) first.getX();
        int targetY = (int) first.getY();
        moveTo(targetX, targetY, r);
        r.mousePress(InputEvent.BUTTON1_MASK);
        targetX = (int) second.getX();
        targetY = (int) second.getY();
        moveTo(targetX, targetY, r);
        // The button is released with the pointer on the second point.
        r.mouseRelease(InputEvent.BUTTON1_MASK);
        r.mouseMove(targetX,targetY);
    }

    private static void moveTo(int targetX, int targetY, Robot r) {
        int currentX = (int) MouseInfo.getPointerInfo().getLocation().getX();
        int currentY = (int) MouseInfo.getPointerInfo().getLocation().getY();

        // The pointer moves at most one pixel per axis every delayLength milliseconds, so it
        // travels diagonally first, then straight. The loop steps its own position and ends when
        // that position reaches the target.
        while (targetX != currentX || targetY != currentY) {

            r.delay(delayLength);
            if (currentX > targetX)
                currentX--;
            if (currentX < targetX)
                currentX++;
            if (currentY > targetY)
                currentY--;
            if (currentY < targetY)
                currentY++;



            r.mouseMove(currentX,currentY);


        }
    }


}
