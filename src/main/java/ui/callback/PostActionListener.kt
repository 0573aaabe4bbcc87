package ui.callback

import android.view.View

/**
 * Each action receives only the tapped view; the post itself is not passed, so the receiver must
 * already hold it.
 */
interface PostActionListener {

    /**
     * Вызывает событие при нажатии на кнопку редактирования поста.
     *
     * @param view representation
     */
    fun onEdit(view: View)

    /**
     * Запускает событие при нажатии на кнопку для удаления поста.
     *
     * @param view representation
     */
    fun onDelete(view: View)

    /**
     * Вызывать событие при нажатии на кнопку. Показать диалоговое окно публикации репоста.
     *
     * @param view representation
     */
    fun onShare(view: View)

    /**
     * Вызывает событие при нажатии на кнопку «Пожаловаться».
     *
     * @param view representation
     */
    fun onReport(view: View)

    /**
     * Вызывает событие при нажатии на кнопку to like this post.
     *
     * @param view representation
     */
    fun onLike(view: View)
}
