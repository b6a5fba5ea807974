/*
 * Renders a feedback form with a text field limited to 300 characters, a live character counter
 * and a submit button. The typed text lives in remembered state. Tapping submit launches a
 * coroutine that passes the contact and feedback strings to repo.feedback. On success it shows a
 * toast and navigates back; on error it shows the repository's message and stays on the page.
 */
package com.renrira.grass.feature.user.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.renrira.grass.core.design.GrassButtonDefaults
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.common.CommonRepository
import com.renrira.grass.data.common.CommonResult

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun FeedbackPage(nav: NavController, repo: CommonRepository) {
    // Every keystroke goes through onValueChange, which keeps only the first 300 characters, so
    // this value never grows past 300. For example, pasting 350 characters stores the first 300,
    // and the counter reads 300/300.
    val feedback = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    // Holds the most recent submission Job and is null before the first tap. Once that job
    // completes or is cancelled, isActive is false, so the next tap starts a new submission.
    val submitJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    GrassPage(
        title = "我要吐槽",
        onBack = { nav.popBackStack() },
    ) {
        Column(
            modifier = Modifier.padding(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GrassPageTopSpacer()
            // The box is fixed at 221dp tall. The text field and the counter are both laid out
            // inside its padded area, with the counter pinned to the bottom-end corner.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(221.dp)
                    .background(
                        color = GrassColors.surfaceColor,
                        shape = RoundedCornerShape(14.dp)
                    )
                    .padding(10.dp, 14.dp, 10.dp, 40.dp)
            ) {
                // The decoration box draws the hint only while the text is empty. It then calls
                // innerTextField in every case, because that call is what draws the editable text
                // and cursor.
                BasicTextField(
                    value = feedback.value,
                    onValueChange = { feedback.value = it.take(300) },  // 限制长度
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = GrassColors.primaryTextColor,
                        fontSize = 15.5.sp
                    ),
                    decorationBox = { innerTextField ->
                        if (feedback.value.isEmpty()) {
                            Text(
                                text = "请输入反馈信息",
                                fontSize = 15.5.sp,
                                color = GrassColors.secondaryTextColor,
                            ) //提示文本
                        }
                        innerTextField() // 实际的输入框内容
                    }
                )

                // This uses String.length, the same UTF-16 unit that take(300) counts, so the
                // counter and the limit always agree. For example, 12 typed characters show
                // 12/300.
                Text(text = "${feedback.value.length}/300",  // 显示字符数
                    modifier = Modifier.align(Alignment.BottomEnd).padding(bottom = 10.dp),
                    color = GrassColors.mutedTextColor,
                    fontSize = 15.5.sp
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 30.dp)
                    .height(50.dp)
                    .clip(GrassButtonDefaults.shape)
                    .background(color = GrassColors.themeColor, GrassButtonDefaults.shape)
                    .clickable {
                        // The coroutine belongs to this page's composition, so leaving the page
                        // cancels a submission that is still running. A tap while a submission is
                        // running is ignored.
                        if (submitJob.value?.isActive == true) return@clickable
                        // launch returns at once, so the Job is stored before any later tap
                        // reaches the guard above.
                        submitJob.value = scope.launch {
                            // Both strings are read when the coroutine starts. On Error the page
                            // and the typed text stay as they are, so the user can tap again to
                            // retry.
                            when (val result = repo.feedback(contact.value, feedback.value)) {
                                is CommonResult.Success -> {
                                    // The toast is raised before the page is popped, so the
                                    // confirmation still appears while navigation leaves this
                                    // screen.
                                    ToastTopUtil.pop("提交成功", success = true)
                                    nav.popBackStack()
                                }
                                is CommonResult.Error -> ToastTopUtil.pop(result.message, isError = true)
                            }
                        }
                    },
                contentAlignment = Alignment.Center
            ) {

                Text(text = "提交", color = GrassColors.onThemeColor, fontSize = 16.sp)
            }
        }
    }
}
