/*
 * Empty FileProvider subclass; all behavior is the support library's FileProvider.
 */
package com.xl.xlota.utils;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {

}
