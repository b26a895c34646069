/*
 * Shows a bottom sheet where the current user can view and change a room user's staff role.
 * setupDialog reads the target user from the "u" argument and fills a spinner with only the roles
 * the viewer may grant, judged by their room-role permissions or global role. applyRolePermissions
 * records the chosen role in selectedRole and shows its permissions as checkboxes. The confirm
 * button dismisses the sheet and, if the role changed, calls RoomManager.setRole and sends an
 * analytics event; isSaving stops the sheet's hide callback from dismissing while instance state
 * is being saved.
 */
package com.evnelix.plugdj.ui.fragments.community;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJApplication;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJGlobalRole;
import com.evnelix.plugdj.api.model.PDJRolePermissions;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.evnelix.plugdj.api.model.PDJRoomUser;
import com.evnelix.plugdj.api.translation.PDJCommunityPermissionSection;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.ui.adapters.RoleAdapter;
import com.evnelix.plugdj.ui.view.PDJTextView;
import com.evnelix.plugdj.ui.views.PDJCheckbox;
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton;

import java.util.ArrayList;
import java.util.List;

public class RolePermissionsDialog extends BottomSheetDialogFragment
{
	private Spinner roleSpinner;
	private PDJTextView usernameText;
	private PDJCheckbox coHostsCheckbox;
	private PDJCheckbox managersCheckbox;
	private PDJCheckbox bouncersCheckbox;
	private PDJCheckbox rdjCheckbox;
	private PDJCheckbox deleteChatCheckbox;
	private PDJCheckbox editNameCheckbox;
	private PDJCheckbox editDescCheckbox;
	private PDJCheckbox editWelcomeCheckbox;
	private PDJCheckbox djsCheckbox;
	private PDJCheckbox lockUnlockDjWaitlistCheckbox;
	private PDJCheckbox toggleDjCycleCheckbox;
	private PDJCheckbox joinLockedWaitlistCheckbox;
	private PDJCheckbox forceSkipCheckbox;
	private PDJCheckbox banCheckbox;
	private PDJCheckbox unbanCheckbox;
	/**
	 * Holds the role most recently passed to applyRolePermissions: first the user's current role
	 * at the end of setupDialog, then each spinner pick. The confirm button compares it with the
	 * user's role.
	 */
	private PDJRoomRole selectedRole;
	private PlugIconOnlyButton closeButton;
	private PlugIconOnlyButton optionButton;
	/**
	 * True from onSaveInstanceState until the next onResume; while true, hiding the sheet does not
	 * dismiss the fragment.
	 */
	private boolean isSaving = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the fragment has no arguments, the saved state bundle is used as the arguments
		// instead, so setupDialog reads extras from it.
		if (getArguments() == null)
			setArguments(savedInstanceState);
	}

	/**
	 * Compares by reference and returns roles.size() when the role is absent. For example, a HOST
	 * user against a list of NONE, RDJ, BOUNCER gives 3, so the caller skips setSelection.
	 */
	private int indexOfRole(List<PDJRoomRole> roles, PDJRoomRole role)
	{
		int index = 0;
		for (PDJRoomRole r : roles)
		{
			if (r == role)
				break;
			index++;
		}
		return index;
	}

	@Override
	public void setupDialog(Dialog dialog, int style)
	{
		super.setupDialog(dialog, style);
		View rootView = View.inflate(getContext(), R.layout.fragment_community_permission, null);

		PDJCommunityPermissionSection page = PlugDJApplication.getTranslation().getCommunityPermission();

		Bundle extras = getArguments();
		RoomManager roomManager = PlugDJ.getInstance().getRoomManager();
		// The viewer's own entry in the room state, looked up by their id; its room role and
		// global role decide which roles the spinner offers.
		final PDJRoomUser staffUser = roomManager.getRoomState().getUser(PlugDJ.getInstance().getMe().getId());
		// The target user is rebuilt from the string stored under "u" in the arguments.
		final PDJRoomUser selectedUser = PDJRoomUser.create(extras.getString("u"));

		// Get the views
		usernameText = rootView.findViewById(R.id.username_tv);
		roleSpinner = rootView.findViewById(R.id.role_spinner);

		usernameText.setText(selectedUser.getUsername());
		// Only users with no room role get white name text; other users keep the layout's colour.
		if (selectedUser.getRole() == PDJRoomRole.NONE)
			usernameText.setTextColor(Color.WHITE);

		// Roles are appended in a fixed order, NONE, RDJ, BOUNCER, MANAGER, CO_HOST, HOST, and the
		// spinner listener maps position i back through this same list. NONE and RDJ share one
		// condition, so they are offered only together.
		final List<PDJRoomRole> roles = new ArrayList<>();
		if (staffUser.getRole().getPermissions().manageRdjs || staffUser.getGRole().getId() >= PDJGlobalRole.BRAND_AMBASSADOR.getId())
		{
			roles.add(PDJRoomRole.NONE);
			roles.add(PDJRoomRole.RDJ);
		}
		if (staffUser.getRole().getPermissions().manageBouncers || staffUser.getGRole().getId() >= PDJGlobalRole.BRAND_AMBASSADOR.getId())
			roles.add(PDJRoomRole.BOUNCER);
		if (staffUser.getRole().getPermissions().manageManagers || staffUser.getGRole().getId() >= PDJGlobalRole.ADMIN.getId())
			roles.add(PDJRoomRole.MANAGER);
		if (staffUser.getRole().getPermissions().manageCoHosts || staffUser.getGRole().getId() >= PDJGlobalRole.ADMIN.getId())
			roles.add(PDJRoomRole.CO_HOST);
		// HOST is offered only when the viewer is the host or has a global role of ADMIN or
		// higher, not through a manage permission.
		if (staffUser.getRole() == PDJRoomRole.HOST || staffUser.getGRole().getId() >= PDJGlobalRole.ADMIN.getId())
			roles.add(PDJRoomRole.HOST);

		roleSpinner.setAdapter(new RoleAdapter(getContext(), roles));
		int roleIndex = indexOfRole(roles, selectedUser.getRole());
		// If the user's role is not in the list, no selection is made and the spinner stays at its
		// first item.
		if (roleIndex < roles.size())
			roleSpinner.setSelection(roleIndex);
		// Picking an item updates selectedRole and the checkboxes. The role is not changed until
		// the confirm button is pressed.
		roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
			{
				applyRolePermissions(roles.get(i));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{

			}
		});

		coHostsCheckbox = rootView.findViewById(R.id.add_remove_cohosts_checkbox);
		managersCheckbox = rootView.findViewById(R.id.add_remove_managers_checkbox);
		bouncersCheckbox = rootView.findViewById(R.id.add_remove_bouncers_checkbox);
		rdjCheckbox = rootView.findViewById(R.id.add_remove_rdj_checkbox);
		deleteChatCheckbox = rootView.findViewById(R.id.delete_chat_checkbox);
		editNameCheckbox = rootView.findViewById(R.id.edit_name_checkbox);
		editDescCheckbox = rootView.findViewById(R.id.edit_desc_checkbox);
		editWelcomeCheckbox = rootView.findViewById(R.id.edit_welcome_checkbox);
		djsCheckbox = rootView.findViewById(R.id.add_remove_djs_checkbox);
		lockUnlockDjWaitlistCheckbox = rootView.findViewById(R.id.lock_unlock_dj_waitlist_checkbox);
		toggleDjCycleCheckbox = rootView.findViewById(R.id.toggle_dj_cycle_checkbox);
		joinLockedWaitlistCheckbox = rootView.findViewById(R.id.join_locked_waitlist_checkbox);
		forceSkipCheckbox = rootView.findViewById(R.id.force_skip_checkbox);
		banCheckbox = rootView.findViewById(R.id.ban_people_checkbox);
		unbanCheckbox = rootView.findViewById(R.id.unban_people_checkbox);

		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		closeButton = toolbar.findViewById(R.id.logo);
		closeButton.setOnClickListener(v -> dismiss());
		closeButton.setIcon(R.drawable.icon_clear);
		closeButton.setTint(0xFFFFFFFF);
		optionButton = toolbar.findViewById(R.id.option);
		optionButton.setOnClickListener(v ->
		{
			// Handle selected role change (if any)
			dismiss();
			// The role is set and the event is tracked only when the picked role differs from the
			// user's current role, so confirming without a change only closes the sheet.
			if (selectedUser.getRole() != selectedRole)
			{
				roomManager.setRole(selectedUser, selectedRole);

				// The event label is the enum name of the new role.
				Tracker tracker = ((PlugDJApplication)getActivity().getApplication()).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("Moderation")
						.setAction("Set Staff Permissions")
						.setLabel(selectedRole.name())
						.build());
			}
		});
		optionButton.setIcon(R.drawable.icon_activate);
		optionButton.setTint(0xFFFFFFFF);
		optionButton.setIconScale(1.5f);
		TextView title = toolbar.findViewById(R.id.title);
		title.setPadding(0, 0, 0, 0);
		title.setText(page.TITLE);

		// Apply the permissions of the user's current role
		applyRolePermissions(selectedUser.getRole());

		// The content view must be set first: rootView has a parent, the bottom sheet container
		// whose layout params carry the behaviour, only after it is added here.
		dialog.setContentView(rootView);
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)((View)rootView.getParent()).getLayoutParams();
		CoordinatorLayout.Behavior behavior = params.getBehavior();

		// If the container has no BottomSheetBehavior, no hide callback is installed.
		if (behavior != null && behavior instanceof BottomSheetBehavior)
		{
			((BottomSheetBehavior)behavior).setBottomSheetCallback(
					new BottomSheetBehavior.BottomSheetCallback()
					{
						@Override
						public void onStateChanged(View bottomSheet, int newState)
						{
							// Swiping the sheet fully hidden dismisses the fragment, except during
							// a state save.
							if (newState == BottomSheetBehavior.STATE_HIDDEN && !isSaving)
								dismiss();
						}

						@Override
						public void onSlide(View bottomSheet, float slideOffset)
						{
						}
					});
		}
	}

	/**
	 * Copies each flag of the role's permissions into its checkbox and records the role as
	 * selectedRole. The checkbox fields must already be assigned, which setupDialog does before
	 * calling this.
	 */
	private void applyRolePermissions(PDJRoomRole role)
	{
		selectedRole = role;
		PDJRolePermissions permissions = role.getPermissions();
		coHostsCheckbox.setChecked(permissions.manageCoHosts);
		managersCheckbox.setChecked(permissions.manageManagers);
		bouncersCheckbox.setChecked(permissions.manageBouncers);
		rdjCheckbox.setChecked(permissions.manageRdjs);
		deleteChatCheckbox.setChecked(permissions.deleteChat);
		editNameCheckbox.setChecked(permissions.editName);
		editDescCheckbox.setChecked(permissions.editDescription);
		editWelcomeCheckbox.setChecked(permissions.editWelcomeMessage);
		djsCheckbox.setChecked(permissions.manageDjWaitList);
		lockUnlockDjWaitlistCheckbox.setChecked(permissions.lockAndUnlockDjWaitList);
		toggleDjCycleCheckbox.setChecked(permissions.toggleDJCycle);
		joinLockedWaitlistCheckbox.setChecked(permissions.joinLockedWaitList);
		forceSkipCheckbox.setChecked(permissions.forceSkip);
		banCheckbox.setChecked(permissions.banPeople);
		unbanCheckbox.setChecked(permissions.unbanPeople);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Resuming clears the flag, so hiding the sheet dismisses it again.
		isSaving = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The flag is set before the superclass saves state, so any hide that happens during the
		// save is ignored by the sheet callback.
		isSaving = true;
		super.onSaveInstanceState(outState);
	}
}
