package com.facebook.react;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import com.quatavio.QuataVioPackage;

/**
 * The app's linked React Native packages, in the form autolinking generates. Every package the
 * host offers to JS is listed here.
 */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  private Context getApplicationContext() {
    return this.application.getApplicationContext();
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new QuataVioPackage()
    ));
  }
}
