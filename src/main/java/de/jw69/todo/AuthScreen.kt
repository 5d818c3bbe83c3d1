/*
 * Draws the sign-in flow as one Compose screen and drives the network calls behind it. AuthScreen
 * keeps every form value in remembered state and uses a mode string to switch its fields between
 * login, register and success. Each submit trigger hands the current values plus setter lambdas to
 * submit, which validates them in order, saves the server URL and launches the request in the
 * screen's coroutine scope. The results come back through those setters. Password rules live in
 * passwordRuleError and are shared by the field's hint, the submit button's enabled state and
 * submit, while AuthLangToggle switches the app language before login.
 */
package de.jw69.todo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

/** password rules — returns null when ok, else an R.string id. */
fun passwordRuleError(pw: String): Int? = when {
    // Rules are checked in order and only the first failure is returned. For example, "abc" gives
    // val_password_min even though it also lacks a digit, and 8 characters is the shortest length
    // that can pass.
    pw.length < 8 -> R.string.val_password_min
    // "abcdefgh!" passes the length rule but has no digit, so it yields val_password_number.
    pw.none { it.isDigit() } -> R.string.val_password_number
    // A password made only of letters and digits lacks a special character: "abcdefg1" gives
    // val_password_special, while "abcdef1!" passes every rule and yields null. Whitespace counts
    // as special here because it is neither a letter nor a digit.
    pw.all { it.isLetterOrDigit() } -> R.string.val_password_special
    else -> null
}

/** Login / register / success screen, incl. the closed-beta notice. */
@Composable
fun AuthScreen() {
    // api is read from AppState at each composition. Its serverUrl seeds the server field, and
    // submit uses its saveServerUrl and network calls.
    val api = AppState.api
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val ctx = LocalContext.current

    // Form state lives in remember, not rememberSaveable, so it lasts across recompositions but
    // not across activity recreation. Any mode value other than login or register renders as the
    // success state.
    var mode by remember { mutableStateOf("login") } // login | register | success
    // Edited locally; it reaches api only through saveServerUrl in submit, and only after all
    // client-side checks pass.
    var serverUrl by remember { mutableStateOf(api.serverUrl) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordConfirm by remember { mutableStateOf("") }
    var pwMismatch by remember { mutableStateOf(false) }
    var displayName by remember { mutableStateOf("") }
    var termsAccepted by remember { mutableStateOf(false) }
    var pwVisible by remember { mutableStateOf(false) }
    // Busy disables the inputs and shows a spinner on the button; Error shows errorMsg above the
    // submit button.
    var status by remember { mutableStateOf(AuthStatus.Idle) }
    // Never cleared, only hidden: it is displayed while status is Error, so an old message
    // disappears as soon as status returns to Idle or Busy.
    var errorMsg by remember { mutableStateOf("") }
    var showServer by remember { mutableStateOf(false) }
    // the password field is marked as erroneous only after it was left
    // or a submit was attempted, never while the user is still typing.
    var pwVisited by remember { mutableStateOf(false) }
    // Set only by submit when a register password breaks a rule, and reset on every mode change.
    var pwAttempted by remember { mutableStateOf(false) }
    // 2FA login step: `preTotp` holds the pre-auth token while the code
    // field is shown; `totpCode` is that field's value.
    var preTotp by remember { mutableStateOf<String?>(null) }
    var totpCode by remember { mutableStateOf("") }
    // UTC time the form was opened; re-captured when switching the mode.
    var formOpenedAt by remember { mutableStateOf(api.isoNowUtc()) }

    Surface(Modifier.fillMaxSize()) {
        // Scrolls vertically so the longer register form stays reachable on small screens; the
        // system-bar insets keep content clear of the status and navigation bars.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(24.dp),
        ) {
            Spacer(Modifier.height(32.dp))
            // language toggle before login
            Row(Modifier.fillMaxWidth().testTag("authLangRow"), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.auth_language_label), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Shows the current language and flips it on click, independent of the form state.
                AuthLangToggle()
            }
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // The subtitle follows mode; any mode other than login or register shows the success
            // title.
            Text(
                when (mode) { "login" -> stringResource(R.string.auth_subtitle_login); "register" -> stringResource(R.string.auth_subtitle_register); else -> stringResource(R.string.auth_success_title) },
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))

            // The success state replaces the whole form. Its back button clears the register-only
            // and 2FA state, but keeps email, password, display name and server URL.
            if (mode == "success") {
                Text(stringResource(R.string.auth_success_text), Modifier.testTag("successText"), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.auth_browser_hint), Modifier.testTag("browserHint"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(24.dp))
                Button(onClick = { mode = "login"; status = AuthStatus.Idle; termsAccepted = false; pwVisited = false; pwAttempted = false; passwordConfirm = ""; pwMismatch = false; pwVisible = false; preTotp = null; totpCode = "" }, Modifier.fillMaxWidth().height(48.dp).testTag("backToLogin")) {
                    Text(stringResource(R.string.auth_back_to_login))
                }
            } else {
                // closed-beta notice, registration only
                if (mode == "register") {
                    Text(
                        stringResource(R.string.auth_closedbeta_notice),
                        Modifier.testTag("betaNotice"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(16.dp))
                }
                // The email is not validated while typing; submit checks its shape.
                OutlinedTextField(
                    email, { email = it }, Modifier.fillMaxWidth().testTag("email"),
                    enabled = status != AuthStatus.Busy, label = { Text(stringResource(R.string.auth_email)) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                )
                Spacer(Modifier.height(12.dp))
                // the first unmet password rule; it marks the field as an error only
                // once the field was left (pwVisited) or a submit ran (pwAttempted).
                val pwErrId = if (password.isEmpty()) null else passwordRuleError(password)
                // The rule message in supportingText appears as soon as the password is non-empty
                // and breaks a rule. The red error colouring waits for showPwErr, and pwMismatch
                // also turns the field red.
                val showPwErr = pwErrId != null && (pwVisited || pwAttempted)
                // In register mode the keyboard action is Next, which moves to the confirm field.
                // In login mode it is Done, which clears focus and submits.
                OutlinedTextField(
                    password,
                    {
                        // Typing here can only clear pwMismatch, never set it; only submit sets it
                        // to true.
                        password = it
                        // re-evaluate the mismatch live when the pw changes and now matches
                        if (it == passwordConfirm) pwMismatch = false
                    },
                    Modifier.fillMaxWidth().testTag("password").onFocusEvent { if (!it.hasFocus) pwVisited = true },
                    enabled = status != AuthStatus.Busy, label = { Text(stringResource(R.string.auth_password)) }, singleLine = true,
                    trailingIcon = {
                        TextButton(onClick = { pwVisible = !pwVisible }) {
                            Text(if (pwVisible) stringResource(R.string.auth_pw_hide) else stringResource(R.string.auth_pw_show))
                        }
                    },
                    isError = showPwErr || pwMismatch,
                    supportingText = {
                        if (pwErrId != null) Text(stringResource(pwErrId), style = MaterialTheme.typography.bodySmall)
                    },
                    visualTransformation = if (pwVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = if (mode == "register") ImeAction.Next else ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            focus.clearFocus()
                            submit(ctx, api, scope, status, email, { status = it }, { errorMsg = it }, password, mode, { mode = it }, { pwAttempted = it }, passwordConfirm, { v -> pwMismatch = v }, displayName, termsAccepted, serverUrl, preTotp, { preTotp = it }, totpCode, { totpCode = it }, formOpenedAt)
                        },
                        onNext = { focus.moveFocus(FocusDirection.Down) },
                    ),
                )
                // The code field appears only while a pre-auth token is held from a login that
                // asked for 2FA. Clearing preTotp hides the field, and the next submit goes back
                // to plain password login.
                if (mode == "login" && preTotp != null) {
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        totpCode, { totpCode = it }, Modifier.fillMaxWidth().testTag("totpCode"),
                        enabled = status != AuthStatus.Busy, label = { Text(stringResource(R.string.totp_field)) }, singleLine = true,
                        supportingText = { Text(stringResource(R.string.totp_or_backup_placeholder)) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit(ctx, api, scope, status, email, { status = it }, { errorMsg = it }, password, mode, { mode = it }, { pwAttempted = it }, passwordConfirm, { v -> pwMismatch = v }, displayName, termsAccepted, serverUrl, preTotp, { preTotp = it }, totpCode, { totpCode = it }, formOpenedAt) }),
                    )
                }
                // These register-only fields are the confirm password, display name and terms
                // checkbox, and submit checks all of them before any network call.
                if (mode == "register") {
                    Spacer(Modifier.height(12.dp))
                    // Shares pwVisible with the password field, so the show/hide button reveals
                    // both; Done here submits.
                    OutlinedTextField(
                        passwordConfirm, {
                            passwordConfirm = it
                            // recheck the mismatch as the user fixes it.
                            if (it == password) pwMismatch = false
                        }, Modifier.fillMaxWidth().testTag("passwordConfirm"),
                        enabled = status != AuthStatus.Busy,
                        isError = pwMismatch,
                        visualTransformation = if (pwVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit(ctx, api, scope, status, email, { status = it }, { errorMsg = it }, password, mode, { mode = it }, { pwAttempted = it }, passwordConfirm, { v -> pwMismatch = v }, displayName, termsAccepted, serverUrl, preTotp, { preTotp = it }, totpCode, { totpCode = it }, formOpenedAt) }),
                        label = { Text(stringResource(R.string.auth_password_confirm)) },
                        singleLine = true,
                    )
                    // The mismatch has its own message instead of errorMsg because submit sets
                    // status to Idle, not Error, on a mismatch.
                    if (pwMismatch) {
                        Spacer(Modifier.height(4.dp))
                        Text(stringResource(R.string.val_password_mismatch), Modifier.testTag("pwMismatchError"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    }
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        displayName, { displayName = it }, Modifier.fillMaxWidth().testTag("displayName"),
                        enabled = status != AuthStatus.Busy, label = { Text(stringResource(R.string.auth_displayname)) }, singleLine = true,
                    )
                    // ToS gate — registration only.
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.auth_terms_notice), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier) {
                        Checkbox(termsAccepted, { termsAccepted = it }, Modifier.testTag("terms"), enabled = status != AuthStatus.Busy)
                        Text(stringResource(R.string.auth_terms_accept), Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // errorMsg holds whatever the last failed validation or API call set, in both
                // login and register mode.
                if (status == AuthStatus.Error) {
                    Spacer(Modifier.height(16.dp))
                    Text(errorMsg, Modifier.testTag("signupPaused"), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(24.dp))
                // All four submit triggers pass the same argument list. submit reads the values as
                // of this composition and writes back only through the setter lambdas. For
                // example, in register mode after submitting "abc", the button stays disabled
                // until the password meets every rule, then enables again without another attempt.
                Button(
                    onClick = { submit(ctx, api, scope, status, email, { status = it }, { errorMsg = it }, password, mode, { mode = it }, { pwAttempted = it }, passwordConfirm, { v -> pwMismatch = v }, displayName, termsAccepted, serverUrl, preTotp, { preTotp = it }, totpCode, { totpCode = it }, formOpenedAt) },
                    Modifier.fillMaxWidth().height(48.dp).testTag("authSubmit"),
                    // in register mode an under-rule password disables submit, but only
                    // once an attempt was made — otherwise a fresh, empty register form
                    // would open with a greyed button.
                    enabled = status != AuthStatus.Busy && !(mode == "register" && pwAttempted && passwordRuleError(password) != null),
                ) { if (status == AuthStatus.Busy) CircularProgressIndicator(Modifier.height(20.dp), strokeWidth = 2.dp) else Text(if (mode == "login") stringResource(R.string.auth_btn_login) else stringResource(R.string.auth_btn_register)) }
                Spacer(Modifier.height(8.dp))
                // Switching mode clears the register and 2FA state and re-captures formOpenedAt,
                // so register receives the time this form was opened. Email, password and display
                // name are kept.
                TextButton(onClick = { mode = if (mode == "login") "register" else "login"; status = AuthStatus.Idle; termsAccepted = false; pwVisited = false; pwAttempted = false; passwordConfirm = ""; pwMismatch = false; pwVisible = false; preTotp = null; totpCode = ""; formOpenedAt = api.isoNowUtc() }, enabled = status != AuthStatus.Busy) {
                    Text(if (mode == "login") stringResource(R.string.auth_switch_to_register) else stringResource(R.string.auth_switch_to_login))
                }
            }
            Spacer(Modifier.height(24.dp))
            TextButton(onClick = { showServer = !showServer }) { Text(if (showServer) stringResource(R.string.auth_server_hide) else stringResource(R.string.auth_server_show)) }
            // The server URL field stays enabled while Busy, but edits only matter once the next
            // submit saves them.
            if (showServer) {
                OutlinedTextField(serverUrl, { serverUrl = it }, Modifier.fillMaxWidth().testTag("serverUrl"), label = { Text(stringResource(R.string.auth_server_label)) }, singleLine = true)
            }
        }
    }
}

/**
 * Validates in a fixed order and stops at the first failure: busy guard, email, empty password,
 * register rules, confirm match, display name, then terms. Only after all pass is the server URL
 * saved and a request launched. Each path ends with status Error or Idle, or with a user handed to
 * AppState.
 */
private fun submit(
    ctx: Context,
    api: Api, scope: CoroutineScope, status: AuthStatus, email: String, setStatus: (AuthStatus) -> Unit,
    setErr: (String) -> Unit, password: String, mode: String, setMode: (String) -> Unit, setPwAttempted: (Boolean) -> Unit,
    passwordConfirm: String, setPwMismatch: (Boolean) -> Unit,
    displayName: String, termsAccepted: Boolean, serverUrl: String,
    preTotp: String?, setPreTotp: (String?) -> Unit, totpCode: String, setTotpCode: (String) -> Unit,
    formOpenedAt: String,
) {
    // Ignores a second submit while a request is in flight, such as one from a keyboard action.
    if (status == AuthStatus.Busy) return
    if (!email.contains("@") || email.length < 5) { setErr(ctx.getString(R.string.val_email_required)); setStatus(AuthStatus.Error); return }
    // login accepts any non-empty password.
    if (password.isEmpty()) { setErr(ctx.getString(R.string.val_password_min)); setStatus(AuthStatus.Error); return }
    if (mode == "register") {
        // registration enforces the password rules before the network call.
        val pwErrId = passwordRuleError(password)
        // Setting pwAttempted here is what later disables the submit button while the password
        // still breaks a rule.
        if (pwErrId != null) { setErr(ctx.getString(pwErrId)); setPwAttempted(true); setStatus(AuthStatus.Error); return }
        // confirm-password mismatch is checked client-side after the rules.
        if (password != passwordConfirm) { setPwMismatch(true); setStatus(AuthStatus.Idle); return }
    }
    // isBlank also rejects whitespace-only input such as "  "; the trimmed name is what gets sent.
    if (mode == "register" && displayName.isBlank()) { setErr(ctx.getString(R.string.val_displayname_required)); setStatus(AuthStatus.Error); return }
    // The terms check runs last among the validations, so a missing display name is reported
    // first.
    if (mode == "register" && !termsAccepted) { setErr(ctx.getString(R.string.val_terms_required)); setStatus(AuthStatus.Error); return }
    // Saved before either request path starts, so the URL is stored even if the request then
    // fails.
    api.saveServerUrl(serverUrl)

    // second login step: the password was accepted, the 2FA code is verified
    // with the pre-auth token via loginTotp instead of login.
    if (mode == "login" && preTotp != null) {
        // The 2FA step still runs the email and password checks above, so an emptied password
        // blocks the code submit too.
        if (totpCode.isBlank()) {
            setErr(ctx.getString(R.string.val_totp_required))
            setStatus(AuthStatus.Error)
            return
        }
        setStatus(AuthStatus.Busy)
        scope.launch {
            try {
                // The code and email are trimmed, while the pre-auth token is passed exactly as
                // received.
                val user = api.loginTotp(preTotp, totpCode.trim(), email.trim())
                setPreTotp(null) // clear the 2FA step state on success
                setTotpCode("")
                AppState.onLoggedIn(user)
            } catch (e: ApiException) {
                // an invalid pre-session or a lockout ends the 2FA step.
                if (e.code == "INVALID_PRE_SESSION" || e.code == "TOTP_LOCKED") { setPreTotp(null); setTotpCode("") }
                // Other error codes keep preTotp, so the code field stays visible and the user can
                // retry with another code.
                setErr(errText(ctx, e.code, e.message, e.retryAfterMinutes, e.hasRetryWindow)); setStatus(AuthStatus.Error)
            }
        }
        // Returning here keeps the plain login below from running while a 2FA step is open.
        return
    }

    // Busy is set before launch, so the form disables before the coroutine runs.
    setStatus(AuthStatus.Busy)
    scope.launch {
        try {
            if (mode == "register") {
                // The password is sent untrimmed, while email and display name are trimmed.
                // formOpenedAt and the mail language from LangPrefs go along with the request.
                api.register(email.trim(), password, displayName.trim(), formOpenedAt, LangPrefs.mailLanguage(ctx))
                // show the success state
                setMode("success")
                // This path does not call onLoggedIn; after registering, the user stays on the
                // success screen.
                setStatus(AuthStatus.Idle)
            } else {
                val user = api.login(email.trim(), password)
                // Hands the user to AppState; this screen does not change its own mode on a
                // successful login.
                AppState.onLoggedIn(user)
            }
        } catch (e: TotpRequiredException) {
            // password accepted, 2FA needed — show the code step.
            setPreTotp(e.preAuthToken)
            // Clears any old code so the newly shown field starts empty, and status Idle hides any
            // earlier error.
            setTotpCode("")
            setStatus(AuthStatus.Idle)
        } catch (e: ApiException) {
            // errText builds the displayed text from the exception's code, message and retry
            // window.
            setErr(errText(ctx, e.code, e.message, e.retryAfterMinutes, e.hasRetryWindow))
            setStatus(AuthStatus.Error)
        }
    }
}

/**
 * DE/EN language toggle for the pre-login screens. Flips the language and
 * applies it via LangPrefs.applyNow.
 */
@Composable
private fun AuthLangToggle() {
    val ctx = LocalContext.current
    // cur is the stored language mode. fixedLocale maps it to a locale or null, and null falls
    // back to the context's first configured locale.
    val cur = LangPrefs.mode(ctx)
    val loc = LangPrefs.fixedLocale(cur) ?: contextLocale(ctx)
    // Only German counts as German. Any other language, such as fr, is treated as English, so the
    // label reads English and a click switches to German.
    val isDe = loc.language.equals("de", ignoreCase = true)
    // A click always sets a fixed language, the opposite of the one shown.
    TextButton(onClick = { LangPrefs.applyNow(ctx, if (isDe) LangPrefs.MODE_EN else LangPrefs.MODE_DE) }, modifier = Modifier.testTag("authLangToggle")) {
        Text(if (isDe) stringResource(R.string.language_de) else stringResource(R.string.language_en))
    }
}

/**
 * locales[0] is the highest-priority locale in the configuration's locale list.
 */
private fun contextLocale(ctx: Context): Locale = ctx.resources.configuration.locales[0]
