/*
 * Keeps a list of channel keys in shared preferences as one JSON string under
 * SharedPre.shared_channel. Adding and deleting each read the whole list through getChannel,
 * change it in memory, and write the whole list back as JSON.
 */
package com.evbero.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ChannelUtil {
    public static void addChannel(Context context, String value) {
        List<ChannelBean> channelBeans = getChannel(context);
        ChannelBean channelBean = new ChannelBean();
        channelBean.setKey(value);
        // getChannel gives null when nothing is stored, so the first add starts a fresh list.
        if (channelBeans == null) {
            channelBeans = new ArrayList<>();
        }
        // Duplicates are not checked, so adding the same value twice stores two entries.
        channelBeans.add(channelBean);
        SharedPre.Sharedsave(context, SharedPre.shared_channel, ChannelJsonUtil.listToJson(channelBeans));

    }
    public static List<ChannelBean> getChannel(Context context){
        String channels = SharedPre.SharedExtract(context, SharedPre.shared_channel);
        List<ChannelBean> channelBeans = null ;
        // Returns null, not an empty list, when the key is missing or holds an empty string.
        if(channels != null && channels.length() > 0){
            channelBeans = ChannelJsonUtil.getListFromJson(channels);
        }

        return channelBeans;
    }
    public static void deleteChannel(Context context,String value){
        List<ChannelBean> channelBeans = getChannel(context);
        if (channelBeans == null) {
            return;
        }
        int index = -1 ;
        // Only the first entry whose key equals value is removed; later duplicates stay.
        for (int i = 0 ; i < channelBeans.size(); i++){
            if(channelBeans.get(i).getKey().equals(value)){
                index = i;
                break;
            }
        }
        if (index >= 0) {
            channelBeans.remove(index);
        }
        // The list is written back even when no entry matched, which stores the same content
        // again.
        SharedPre.Sharedsave(context, SharedPre.shared_channel, ChannelJsonUtil.listToJson(channelBeans));

    }
}
