/*
 * Abstract logging sink that broadcasts every log message as an intent carrying the package name,
 * priority and message. When the tag equals b(), the message is also handed to the helper obtained
 * from d.a(context): tagType 1 goes through one of its methods, and tagType 2 or priority 5 goes
 * through another. Subclasses supply a(), b() and c(), which the constructor registers with that
 * helper.
 */
package com.mob.a.a;

import android.content.Context;
import android.content.Intent;

import com.mob.tools.b_2;

public abstract class a implements com.mob.tools.log.a {

    private d a;

    /**
     * The abstract a(), b() and c() are called during construction, so subclass implementations
     * must not rely on their own fields being initialised yet.
     */
    public a(Context context) {
        this.a = d.a(context);
        this.a.a(this.a(), this.b(), this.c());
    }

    protected abstract int a();

    // Broadcasts the log message to receivers of "cn.sharesdk.log"
    final int a(int priority, String tag) {
        // The broadcast is skipped when the helper's b() returns null. Errors while sending go to
        // b_2.b().b instead of propagating, and the result is 0 in every case.
        if(this.a.b() != null) {
            try {
                Intent intent = new Intent();
                intent.setAction("cn.sharesdk.log");
                intent.putExtra("package", this.a.b().getPackageName());
                intent.putExtra("priority", priority);
                intent.putExtra("msg", tag);
                this.a.b().sendBroadcast(intent);
            } catch (Throwable throwable) {
                b_2.b().b(throwable);
            }
        }

        return 0;
    }

    @Override
    public final void a(String tag, int priority, int tagType, String color, String msg) {
        this.a(priority, msg);
        // Only messages with the configured tag are forwarded. For example, tagType 2 at any
        // priority is forwarded, but tagType 0 is forwarded only at priority 5.
        if(tag != null && tag.equals(this.b())) {
            if(tagType == 1) {
                this.a.b(this.a(), tagType, tag, this.c(), msg);
            } else if(tagType == 2) {
                this.a.a(this.a(), tagType, tag, this.c(), msg);
            } else if(priority == 5) {
                this.a.a(this.a(), tagType, tag, this.c(), msg);
            }
        }

    }

    protected abstract String b();

    protected abstract String c();
}
