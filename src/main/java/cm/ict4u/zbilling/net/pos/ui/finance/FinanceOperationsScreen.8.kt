package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.ui.theme.zbText
import cm.ict4u.zbilling.net.pos.ui.theme.zbTextMuted

// This file holds part of the finance screen's top-level code: a labelled detail row
// that is skipped when its value is missing or blank.

@Composable private fun DetailLine(label: String, value: String?) { if (value.isNullOrBlank()) return; Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text(text = label, modifier = Modifier.weight(0.4f), color = zbTextMuted, fontSize = 12.sp); Text(text = value, modifier = Modifier.weight(0.6f), color = zbText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) } }
