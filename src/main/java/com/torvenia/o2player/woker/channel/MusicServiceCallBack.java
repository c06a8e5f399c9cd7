/*
 * Base for service-level commands: the shared parent parses the reply, then a zero code calls
 * onSuccess and posts a MusicServiceEvent for the service, while a nonzero code or an exception
 * calls onFailure. Subclasses supply only those two hooks.
 */
package com.torvenia.o2player.woker.channel;

import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MusicService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Music服务基本回调，抽象了O2Plyer基本指令返回的逻辑，
 * 子类只需要处理成功或失败的逻辑即可
 * 
 */
public abstract class MusicServiceCallBack extends O2BaseCallBack {
    protected MusicService musicService;
    protected Device device;

    public MusicServiceCallBack(Device d, MusicService service) {
        musicService = service;
        device = d;
    }

    /**
     * Leaves device null, so subclasses built this way must not rely on it.
     */
    public MusicServiceCallBack(MusicService service) {
        musicService = service;
    }

    @Override
    public void onResponse(JSONObject rsp) throws JSONException {
        super.onResponse(rsp);

        if (code == 0) {
            // 命令执行成功
            onSuccess();
            // 通知该 service 可用
            EventBus.getDefault().post(new Events.MusicServiceEvent(musicService));
        } else {
            onFailure();
        }
    }

    @Override
    public void onException(Exception e) {
        // Logs first through the parent, then reports failure.
        super.onException(e);

        // 直接调用失败的处理逻辑就ok了
        onFailure();
    }

    /**
     * 成功处理逻辑，需要子类实现
     */
    protected abstract void onSuccess();

    /**
     * 失败处理逻辑，需要子类实现
     */
    protected abstract void onFailure();
}
