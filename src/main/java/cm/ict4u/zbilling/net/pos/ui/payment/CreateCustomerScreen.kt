package cm.ict4u.zbilling.net.pos.ui.payment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.CustomersRepository
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import kotlinx.coroutines.launch

/**
 * Création d'un client (en ligne uniquement) : nom et téléphone ; le client créé est remis à
 * [onCreated].
 */
@Composable
fun CreateCustomerScreen(
    initialName: String,
    customersRepository: CustomersRepository,
    onCreated: (Customer) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(initialName) }
    var phone by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow takes its colour from the theme's onBackground, so it follows the
            // active scheme.
            IconButton(onClick = onBack, enabled = !saving) {
                Text(text = "\u2039", color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp)
            }
            Text("Nouveau client", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(
            value = name, onValueChange = { name = it }, label = { Text("Nom") },
            singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        )
        OutlinedTextField(
            value = phone, onValueChange = { phone = it }, label = { Text("Téléphone") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        error?.let { Text(it, color = ZbDangerDark, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
        Button(
            onClick = {
                saving = true
                error = null
                scope.launch {
                    val result = customersRepository.create(
                        name.trim(), null, null, null, null, phone.trim().ifEmpty { null }, null, null, null,
                    )
                    saving = false
                    when (result) {
                        is ApiResult.Success -> onCreated(result.data)
                        is ApiResult.Error -> error = result.message
                    }
                }
            },
            enabled = name.isNotBlank() && !saving,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(50.dp),
        ) { Text(if (saving) "Création…" else "Créer le client", fontWeight = FontWeight.Bold) }
    }
}
