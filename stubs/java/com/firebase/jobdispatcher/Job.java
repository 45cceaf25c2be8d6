// Stand-in for firebase-jobdispatcher's Job and Job.Builder (the library is not served).
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    final Class<? extends JobService> mService;
    final String mTag;
    final boolean mRecurring;
    final int[] mConstraints;
    final Trigger mTrigger;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mRecurring = builder.mRecurring;
        mConstraints = builder.mConstraints;
        mTrigger = builder.mTrigger;
    }

    public static final class Builder {
        private Class<? extends JobService> mService;
        private String mTag;
        private boolean mRecurring;
        private int[] mConstraints = new int[0];
        private Trigger mTrigger = Trigger.executionWindow(0, 0);

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            mRecurring = recurring;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            mConstraints = constraints;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            mTrigger = trigger;
            return this;
        }

        /**
         * Builds with no check, unlike the library, whose build validates the job and throws on an
         * invalid one, such as a job with no service or tag.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
