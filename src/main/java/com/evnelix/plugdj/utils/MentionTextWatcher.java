/*
 * Chat-input watcher: when the text ends in '@', it loads the current room's autocomplete
 * usernames into the field's suggestion adapter. It also deletes a space typed directly after that
 * '@'.
 */
package com.evnelix.plugdj.utils;

import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.evnelix.plugdj.PlugDJ;

public class MentionTextWatcher implements TextWatcher
{
    private Fragment fragment;
    private MultiAutoCompleteTextView editText;

    public MentionTextWatcher(Fragment fragment, MultiAutoCompleteTextView editText)
    {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // The length check guards empty text. Only the last character is tested, so an '@'
        // inserted mid-text does not refresh the list.
        if((s.length() - 1 >= 0 && s.charAt(s.length() - 1) == '@'))
        {
            // TODO: Somehow less CPU intensive
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragment.getContext(),
                    android.R.layout.simple_dropdown_item_1line, PlugDJ.getInstance().getRoomManager()
                    .getRoomState().getUsers().getAutoCompleteUsernames());

            editText.setAdapter(adapter);
        }

        // Remove a space typed directly after '@'
        if(s.length() - 2 >= 0 && s.charAt(s.length() - 2) == '@' && s.charAt(s.length() - 1) == ' ')
        {
            // Editing s here calls this watcher again. For example, "hi @ " becomes "hi @", which
            // now ends in '@' and rebuilds the adapter once more.
            s.delete(s.length() - 1, s.length());
        }
    }
}
