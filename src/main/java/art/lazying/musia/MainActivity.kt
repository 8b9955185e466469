package art.lazying.musia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val creator: CreatorViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        CreatorApi.origin = getString(R.string.server_origin)
        super.onCreate(savedInstanceState)
        setContent { MusiaApp() }
    }

    override fun onResume() {
        super.onResume()
        creator.finishSignIn()
    }
}
