package com.valredor.nr.activities;

import static org.robolectric.Shadows.shadowOf;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

    @Test
    public void accountOpensTheScreenForTheUsersState() {
        ShelvesActivity shelf = TestSupport.launch().get();
        shadowOf(shelf).clickMenuItem(R.id.menu_item_account);
        UserSteps.next(shelf, AccountNotLoggedInActivity.class);

        Preferences.getInstance().setUserAsLoggedIn("jsmith");
        shadowOf(shelf).clickMenuItem(R.id.menu_item_account);
        UserSteps.next(shelf, AccountLoggedInActivity.class);
    }
}
