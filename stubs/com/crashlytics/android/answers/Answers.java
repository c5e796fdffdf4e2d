/*
 * Stand-in for the Answers analytics kit, which no registry here serves. It reports nothing.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
