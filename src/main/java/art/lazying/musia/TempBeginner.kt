package art.lazying.musia
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
@Composable
internal fun BeginnerPracticeScreen(practice: Boolean, modifier: Modifier, mode: Int) {}
