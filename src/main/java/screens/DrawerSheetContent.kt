/*
 * Builds the drawer's column of items. Every item's click launches a coroutine in the caller's
 * scope. That coroutine first suspends until the given DrawerState finishes closing, then either
 * changes the Voyager navigator's stack or hands a link string to UiState.mmBridge. The header and
 * the first item read UiState.session while composing, and the three link parameters decide which
 * bottom items appear.
 */
package screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.UiState

// Content of the modal drawer sheet: header, navigation entries and the optional contact links.
@Composable
internal fun ColumnScope.DrawerSheetContent(
    telegram: String,
    instagram: String,
    support: String,
    scope: CoroutineScope,
    navigator: Navigator,
    drawer: DrawerState,
) {
    // Padding comes before fillMaxHeight, so the column takes the full height offered and its
    // content gets that height minus 20dp.
    Column(
        modifier = Modifier.padding(10.dp).fillMaxHeight(),
    ) {
        Text(
            "پارس VPN",
            modifier =
                Modifier.padding(
                    start = 16.dp,
                    top = 16.dp,
                    end = 16.dp,
                    bottom = 0.dp
                ),
            style = MaterialTheme.typography.titleLarge
        )
        // The username is read from UiState.session each time this composes; an empty name still
        // leaves the 16dp bottom padding.
        Text(
            UiState.session.value.username,
            modifier =
                Modifier.padding(
                    start = 16.dp,
                    top = 0.dp,
                    end = 16.dp,
                    bottom = 16.dp
                ),
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(10.dp))
        // This item appears only while the session's user_id is exactly 0. replaceAll leaves Main
        // as the only screen, so Back cannot return to anything opened before it.
        if (UiState.session.value.user_id == 0) {
            NavigationDrawerItem(
                label = { Text("خروج از پارس") },
                selected = false,
                onClick = {
                    scope.launch {
                        // close() suspends until the drawer animation ends, which is why it runs
                        // inside scope.launch. If the close is cancelled, it throws and the
                        // navigation line after it never runs.
                        drawer.close()
                        navigator.replaceAll(Main())
                    }
                }
            )
        }
        NavigationDrawerItem(
            label = { Text("تنظیمات") },
            selected = false,
            onClick = {
                scope.launch {
                    drawer.close()
                    // push leaves the screen hosting this drawer on the stack, so Back from the
                    // new screen returns there.
                    navigator.push(Settings())
                }
            }
        )
        NavigationDrawerItem(
            label = { Text("سرورها") },
            selected = false,
            onClick = {
                scope.launch {
                    drawer.close()
                    navigator.push(ServersList())
                }
            }
        )
        NavigationDrawerItem(
            label = { Text("درباره") },
            selected = false,
            onClick = {
                scope.launch {
                    drawer.close()
                    navigator.push(About())
                }
            }
        )
        // Screens opened only from here; each push keeps the current screen underneath.
        NavigationDrawerItem(label = { Text("ورود / ثبت نام") }, selected = false, onClick = { scope.launch { drawer.close(); navigator.push(Login()) } })
        NavigationDrawerItem(label = { Text("معرفی دوستان") }, selected = false, onClick = { scope.launch { drawer.close(); navigator.push(Referral()) } })
        NavigationDrawerItem(label = { Text("تاریخچه بسته ها") }, selected = false, onClick = { scope.launch { drawer.close(); navigator.push(PackagesHistory()) } })
        NavigationDrawerItem(label = { Text("بسته های همکاری") }, selected = false, onClick = { scope.launch { drawer.close(); navigator.push(AffiliatePackages()) } })
        // The weighted spacer absorbs all leftover height in the column, pushing the link items to
        // the bottom; when the items already overflow, it gets no height.
        Spacer(Modifier.weight(1f))
        // Empty strings hide their item, so the caller switches each link on or off by passing
        // text; a string of only spaces is not empty and still shows the item.
        if (telegram.isNotEmpty())
        NavigationDrawerItem(
            label = { Text("کانال تلگرام") },
            selected = false,
            onClick = {
                scope.launch {
                    drawer.close()
                    // The string is passed to openLink unchanged, only after the drawer has
                    // closed.
                    UiState.mmBridge.openLink(telegram)
                }
            }
        )
        if (instagram.isNotEmpty())
        NavigationDrawerItem(
            label = { Text("صفحه اینستاگرام") },
            selected = false,
            onClick = {
                scope.launch {
                    drawer.close()
                    UiState.mmBridge.openLink(instagram)
                }
            }
        )
        if (support.isNotEmpty())
        NavigationDrawerItem(
            label = { Text("پشتیبانی") },
            selected = false,
            onClick = {
                scope.launch {
                    drawer.close()
                    UiState.mmBridge.openLink(support)
                }
            }
        )
        // A fixed 40dp gap keeps the last link item off the bottom edge of the sheet.
        Spacer(Modifier.height(40.dp))
    }
}
