/*
 * Empty AppCompatActivity subclass that adds no members of its own.
 */
package com.tellabex.rgbwcontroller.base;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {

}
