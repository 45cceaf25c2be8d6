// Stand-in for firebase-jobdispatcher's JobParameters (the library is not served): what a JobService
// is given for the job it runs.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
