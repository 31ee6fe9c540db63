package com.ralnora.lockmeout.services;

class ResumeFlagTask implements Runnable {

    private final StateMachineStep step;

    ResumeFlagTask(StateMachineStep step) {
        this.step = step;
    }

    @Override
    public void run() {
        // Cleared on every run, including when the sequence is retried instead of resumed.
        step.service.blockNotifications = false;

        if (step.service.wasNavigateAwayFromProtectedSettingInterrupted2(true, step.ignoreLock, step.checkSettings, false, step.skipCheck, false, false)) {
            step.service.retryNavigateAwayFromProtectedSettings2(step.stepOne, step.stepTwo, step.stepThree, step.stepFour, step.stepFive, step.stepSix, step.stepSeven, step.stepEight, step.stepNine, step.checkSettings, step.ignoreLock, step.skipCheck);
        } else {
            step.service.navigateAwayFromSettings(-1, true, 0, step.stepOne, step.stepTwo, step.stepThree, step.stepFour, step.stepFive, step.stepSix, step.stepSeven, step.stepEight, false, step.stepNine, step.checkSettings, step.ignoreLock, false);
        }
    }

}
