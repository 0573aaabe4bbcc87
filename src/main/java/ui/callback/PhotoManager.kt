package ui.callback

import api.APIManager
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.vk.api.sdk.VKApiCallback

/**
 * Источник фотографий для просмотрщика
 */
interface PhotoManager {

    /**
     * Получить фотографию по позиции
     */
    fun getPhoto(post: Post?, message: Message?, comment: Comment?, position: Int):Photo?

    /**
     * Получить размер элементов
     *
     * @return int
     */
    fun getPhotosSize(post: Post? = null, message: Message? = null, comment: Comment? = null): Int

    /**
     * Обновить фотографию в наборе данных.
     *
     * @return int
     */
    fun updatePhoto(post: Post? = null, message: Message? = null, comment: Comment? = null, photo: Photo?): Int

    /**
     * Выполнить действие при нажатии на комментарий
     */
    fun onCommentsRequested(post: Post?, message: Message?, comment: Comment?, callback: APIManager.ActionCallback?)

    /**
     * Заменяет элемент в позиции полученным значением
     *
     */
    fun replacePhoto(post: Post?, message: Message?, comment: Comment?, position: Int, photo: Photo?, callback: APIManager.ActionCallback?)

    /**
     * Выполнить действия, по окончании загрузки размера фотографии при необходимости
     */

    fun loadPhotoSize(callback: VKApiCallback<String?>)
}
