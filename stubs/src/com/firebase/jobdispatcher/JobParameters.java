// Stand-in for Firebase JobDispatcher's JobParameters, written for this project; only the members the app uses.
package com.firebase.jobdispatcher;

public class JobParameters {
}
