/*
 * Shows the current-order layout through view binding, inflating it on the first onCreateView and
 * returning the same root view on later calls while the binding is kept.
 */
package ru.talmefen.tadriver.nonmarket

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.talmefen.tadriver.nonmarket.databinding.CurrentOrderFragmentNewBinding

class CurrentOrderFragmentNew : Fragment() {
    private var _binding: CurrentOrderFragmentNewBinding? = null

    /**
     * Throws if read before onCreateView has set the binding.
     */
    private val binding get() = _binding!!



    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        if (_binding == null) {
            _binding = CurrentOrderFragmentNewBinding.inflate(inflater, container, false)
        }
        val root: View = binding.root
        return root
    }



}
