package com.tellabex.rgbwcontroller.activity.control;

import com.tellabex.rgbwcontroller.base.ResultCallback;

/**
 * This is the control screen as ControlPresenter sees it. The presenter hands itself over through
 * onResult.
 */
public interface ControlView extends ResultCallback<ControlPresenter>{
}
