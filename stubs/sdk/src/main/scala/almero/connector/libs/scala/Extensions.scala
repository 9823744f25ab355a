// Stand-in for the host's connector SDK: the Scala helpers that the plug-in calls.
package almero.connector.libs.scala

import scala.util.{Failure, Success, Try}

case object Done

object Extensions {

  implicit class TryExtensions[A](private val t: Try[A]) extends AnyVal {

    /** Runs f on a failure and gives the same Try back. */
    def onFailure(f: Throwable => Unit): Try[A] = {
      t.failed.foreach(f)
      t
    }

    def mapFailure(f: Throwable => Throwable): Try[A] = t.recoverWith { case e => Failure(f(e)) }
  }

  implicit class SeqTryExtensions[A](private val tries: Seq[Try[A]]) extends AnyVal {

    /** All the values, or the first failure. */
    def sequence: Try[Seq[A]] =
      tries.foldLeft(Try(Vector.empty[A]))((acc, t) => acc.flatMap(values => t.map(values :+ _)))
  }

  implicit class OptionExtensions[A](private val option: Option[A]) extends AnyVal {
    def toTry: Try[A] = option.fold[Try[A]](Failure(new NoSuchElementException("no value")))(Success(_))
  }

  implicit class AutoCloseableExtensions[R <: AutoCloseable](private val resource: R) extends AnyVal {

    /** Closes the resource once the block is done, also when it throws. */
    def use[B](f: R => B): B =
      try f(resource)
      finally resource.close()
  }
}
