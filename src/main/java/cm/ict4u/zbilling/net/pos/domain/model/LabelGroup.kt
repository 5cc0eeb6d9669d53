/*
 * Defines a fixed set of three label groups: Mine, Space and Reference.
 */
package cm.ict4u.zbilling.net.pos.domain.model

enum class LabelGroup { Mine, Space, Reference }
