package com.tellabex.rgbwcontroller.activity.control;

import com.tellabex.rgbwcontroller.base.Startable;
import com.tellabex.rgbwcontroller.device.Command;

/**
 * Mode numbers taken and returned by nextMode and previousMode are 1..200. setMode takes effects
 * list indices instead.
 */
public interface ControlPresenter extends Startable{

    /**
     * send an detailed command to device directly
     */
    void sendCommand(Command cmd);

    /**
     * set the mode at the given effects list index
     */
    void setMode(int idx);

    /**
     * turn the led on or off
     */
    void togglePower();

    /**
     * switch to previous mode, ranging [1,200]
     * @param cycle step back from the stored mode instead of resending it
     * @see #nextMode(boolean)
     */
    int previousMode(boolean cycle);

    /**
     * send the stored solid color to the device
     */
    void setSolidColor();

    /**
     * switch to next mode, ranging [1,200]
     * @param cycle step forward from the stored mode instead of resending it
     * @see #previousMode(boolean)
     */
    int nextMode(boolean cycle);

    /**
     * decrease normal mode's speed
     */
    void speedDown();

    /**
     * increase normal mode's speed
     */
    void speedUp();

    /**
     * enable auto mode
     */
    void setAutoMode();

    /**
     * decrease led brightness
     */
    void brightnessDown();

    /**
     * increase led brightness
     */
    void brightnessUp();
}
