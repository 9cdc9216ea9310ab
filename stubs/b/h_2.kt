// Stand-in name: AndroidX's ActivityResultContracts.StartActivityForResult, as the code calls it (b.h_2).
package b

typealias h_2 = androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
