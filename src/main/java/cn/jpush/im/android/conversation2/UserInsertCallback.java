/*
 * Continues a task that reports whether a user is already stored. A true result leads to
 * UserDao.updateUserRecord; anything else leads to UserDao.insertUser. Both branches yield a
 * Boolean task for the next step.
 */
package cn.jpush.im.android.conversation2;

import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;

/**
 * Given whether the user is stored: updates the user's row, or inserts it.
 */
final class UserInsertCallback implements Continuation<Boolean, Task<Boolean>> {
    private final UserInfoImpl userInfo;

    UserInsertCallback(UserInfoImpl userInfo) {
        this.userInfo = userInfo;
    }

    @Override
    public Task<Boolean> then(Task<Boolean> task) throws Exception {
        // Boolean.TRUE.equals treats a null result as false, so an unknown answer takes the insert
        // path.
        if (Boolean.TRUE.equals(task.getResult())) {
            return UserDao.updateUserRecord(userInfo, true, false, false, false);
        }
        return UserDao.insertUser(userInfo).continueWith(new Continuation<Long, Boolean>() {
            @Override
            public Boolean then(Task<Long> insertTask) {
                Long userId = insertTask.getResult();
                // A null or non-positive id from the insert counts as failure.
                return userId != null && userId > 0L;
            }
        });
    }
}
