/*
 * Saves a batch of users as one DbHelper.Transaction by calling UserDao.saveUser for each one in
 * list order with the same four flags, logging before and after the loop. Each save is
 * synchronous, so execute returns only after every user has been written or skipped. A failed save
 * is not reported, and execute returns null rather than a Task.
 */
package cn.jpush.im.android.conversation2;

import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.message.Logger;

import java.util.List;

final class UserListTransaction
  implements DbHelper.Transaction
{
  /**
   * Log tag and messages, filled by the static initializer below.
   */
  private static final String[] strings;
  final List<UserInfoImpl> users;
  final boolean notify;
  final boolean blacklist;
  final boolean noDisturb;
  final boolean note;

  /**
   * Keeps the caller's list itself, so any change made to it before execute runs is seen by the
   * loop.
   */
  UserListTransaction(List<UserInfoImpl> userList, boolean notifyChange, boolean saveBlacklist, boolean saveNoDistrub, boolean saveNote)
  {
    this.users = userList;
    this.notify = notifyChange;
    this.blacklist = saveBlacklist;
    this.noDisturb = saveNoDistrub;
    this.note = saveNote;
  }

  @Override
  public final Task<Void> execute()
  {
    Logger.debug(strings[1], strings[0]);

    for (UserInfoImpl user : this.users) {
      UserDao.saveUser(user, this.notify, this.blacklist, this.noDisturb, this.note);
    }

    Logger.debug(strings[1], strings[2]);
    // Callers receive null, not a completed Task, so chaining on the result would throw a
    // NullPointerException.
    return null;
  }

  // Decodes the XOR-obfuscated string table.
  static
  {
    // Same character-by-character XOR scheme as UserDao's table, with its own five keys. It stops
    // after three entries, when step reaches 1.
    String[] decoded = new String[3];
    String[] encoded = {")!Z@{=`YZp(3", "\0173I[Y33X}g;._Hv.)CG", "/3I[fz3M_p>"};
    int index = 0;
    String s = encoded[0];
    int step = -1;
    outer:
    while (true)
    {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int pos = 0;
      int checkEnd;
      if (length <= 1) {
        checkEnd = 0;
      } else {
        checkEnd = 1;
      }
      while (true)
      {
        if (checkEnd == 0) {
          int keyIndex = pos;
          char[] target = chars;
          while (true) {
            char c = target[pos];
            int key;
            switch (keyIndex % 5)
            {
            case 0:
              key = 90;
              break;
            case 1:
              key = 64;
              break;
            case 2:
              key = 44;
              break;
            case 3:
              key = 41;
              break;
            default:
              key = 21;
              break;
            }
            target[pos] = (char) (key ^ c);
            pos = keyIndex + 1;
            if (length != 0) {
              break;
            }
            target = chars;
            keyIndex = pos;
            pos = length;
          }
          checkEnd = 1;
          continue;
        }
        if (length <= pos) {
          decoded[index] = new String(chars).intern();
          if (step == 1) {
            strings = decoded;
            break outer;
          }
          index++;
          step++;
          s = encoded[index];
          continue outer;
        }
        checkEnd = 0;
      }
    }
  }
}
