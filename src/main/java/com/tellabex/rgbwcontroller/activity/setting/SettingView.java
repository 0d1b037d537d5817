/*
 * Settings view contract: it only receives the presenter through onResult.
 */
package com.tellabex.rgbwcontroller.activity.setting;

import com.tellabex.rgbwcontroller.base.ResultCallback;

public interface SettingView extends ResultCallback<SettingPresenter> {
}
