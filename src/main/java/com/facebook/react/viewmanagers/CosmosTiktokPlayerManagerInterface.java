/*
 * Written by hand in the form React Native's codegen gives a component spec's manager interface;
 * nothing in this build runs codegen.
 */
package com.facebook.react.viewmanagers;

import android.view.View;
import androidx.annotation.Nullable;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

/**
 * These are the methods the delegate calls: setVideoId for the videoId prop, which may be null,
 * and play and pause for the commands of the same names.
 */
public interface CosmosTiktokPlayerManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void setVideoId(T view, @Nullable String value);
  void play(T view);
  void pause(T view);
}
