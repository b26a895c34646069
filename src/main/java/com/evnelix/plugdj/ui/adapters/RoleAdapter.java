/*
 * Supplies room-role rows to a list widget: getView takes the role at a position, inflates a new
 * row, and sets its label from the translation section read in the constructor and its icon from a
 * fixed drawable per role. The inflater is also made in the constructor, so getView relies on
 * construction having run.
 */
package com.evnelix.plugdj.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.evnelix.plugdj.api.translation.PDJOtherSection;

import java.util.List;

/**
 * Lists room roles, each row showing the translated role name and its chat icon.
 */
public class RoleAdapter extends BaseAdapter {
    private Context context;
    private PDJOtherSection otherSection;
    private List<PDJRoomRole> roles;

    public RoleAdapter(Context context, List<PDJRoomRole> roles) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        // Translation strings are captured once here, when the adapter is constructed.
        this.otherSection = PlugDJApplication.getTranslation().getOther();
        this.roles = roles;
    }

    /**
     * Declared after the constructor but assigned inside it; field order in the class does not
     * affect that assignment.
     */
    private LayoutInflater inflater;

    @Override
    public int getCount() {
        // roles is the caller's list reference, so later changes to it show here once the widget
        // asks for the count again.
        return roles.size();
    }

    @Override
    public Object getItem(int position) {
        return roles.get(position);
    }
    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) { return 0; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null entry would make the switch below throw NullPointerException.
        PDJRoomRole role = (PDJRoomRole) getItem(position);
        // convertView is never reused, so each call inflates a fresh row; with a null root the
        // layout's own root parameters are not applied against parent.
        View tempView = inflater.inflate(R.layout.item_room_role, null);

        ImageView roleIv = (ImageView) tempView.findViewById(R.id.role_iv);
        TextView roleTv = (TextView) tempView.findViewById(R.id.role_tv);

        // NONE shows no icon, and CO_HOST and HOST share the host icon. A role not listed here
        // keeps the layout's default text and image.
        switch (role) {
            case NONE:
                roleTv.setText(otherSection.NONE);
                roleIv.setImageBitmap(null);
                break;
            case RDJ:
                roleTv.setText(otherSection.RDJ);
                roleIv.setImageResource(R.drawable.icon_chat_dj);
                break;
            case BOUNCER:
                roleTv.setText(otherSection.BOUNCER);
                roleIv.setImageResource(R.drawable.icon_chat_bouncer);
                break;
            case MANAGER:
                roleTv.setText(otherSection.MANAGER);
                roleIv.setImageResource(R.drawable.icon_chat_manager);
                break;
            case CO_HOST:
                roleTv.setText(otherSection.CO_HOST);
                roleIv.setImageResource(R.drawable.icon_chat_host);
                break;
            case HOST:
                roleTv.setText(otherSection.HOST);
                roleIv.setImageResource(R.drawable.icon_chat_host);
                break;
            default:
                break;
        }
        return tempView;
    }
}
