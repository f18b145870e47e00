/*
 * Written by hand in the form React Native's codegen gives a component spec's manager delegate;
 * nothing in this build runs codegen.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

/**
 * Sends props and commands from React Native, which arrive as strings, on to the typed methods of
 * a manager that is both a BaseViewManager and a CosmosTiktokPlayerManagerInterface.
 */
public class CosmosTiktokPlayerManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode> & CosmosTiktokPlayerManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public CosmosTiktokPlayerManagerDelegate(U viewManager) {
    super(viewManager);
  }

  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    // Only "videoId" is handled here. Every other prop name, such as a style or layout prop, falls
    // through to BaseViewManagerDelegate, and a null value reaches setVideoId as null.
    switch (propName) {
      case "videoId":
        mViewManager.setVideoId(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {
    // The args array is never read. A command name other than "play" or "pause" does nothing,
    // because there is no default branch.
    switch (commandName) {
      case "play":
        mViewManager.play(view);
        break;
      case "pause":
        mViewManager.pause(view);
        break;
    }
  }
}
