/*
 * Converts ChannelBean objects and lists to and from JSON text with Gson, so callers can keep them
 * as one stored string. Each method builds its own Gson instance, so the methods share no state
 * and need no call order.
 */
package com.evbero.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ChannelJsonUtil {

    /**
     * 解析json格式的数据
     */
    public static List<ChannelBean> getListFromJson(String jsonData) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // ChannelBean elements instead of plain maps.
        Type listType = new TypeToken<List<ChannelBean>>() {
        }.getType();
        Gson gson = new Gson();
        // Gson returns null when jsonData is null, and throws JsonSyntaxException on malformed
        // text.
        List<ChannelBean> channelBean = gson.fromJson(jsonData, listType);
        return channelBean;
    }

    /**
     * 将列表转成json串
     */
    public static String listToJson(List<ChannelBean> channelBean) {
        Type listType = new TypeToken<List<ChannelBean>>() {
        }.getType();
        Gson gson = new Gson();
        String json = gson.toJson(channelBean, listType);
        return json;
    }

    /**
     * 解析单个对象 json格式的数据
     */
    public static ChannelBean getObjectFromJson(String jsonData) {
        Gson gson = new Gson();
        ChannelBean channelBean = gson.fromJson(jsonData, ChannelBean.class);
        return channelBean;
    }

    /**
     * 将一个实体类转成json串
     */
    public static String objectToJson(ChannelBean channelBean) {
        Gson gson = new Gson();
        String json = gson.toJson(channelBean, ChannelBean.class);
        return json;
    }
}
