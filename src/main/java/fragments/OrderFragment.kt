package fragments

import androidx.fragment.app.Fragment

/** The orders history: issue 7's screen; this stands for it until that issue is merged. */
class OrderFragment : Fragment()
