/* Stand-in for the StarIO10 SDK's drawer parameters. */
package com.starmicronics.stario10.starxpandcommand.drawer

enum class Channel { No1 }

class OpenParameter {
    var channel: Channel = Channel.No1
        private set
    fun setChannel(c: Channel): OpenParameter = apply { channel = c }
}
