/*
 * Builds JavaMail sessions for one mailbox account. The IMAP and SMTP hosts, ports and TLS
 * settings are chosen from the address domain when the object is constructed. sendMail builds a
 * plain-text MIME message and hands it to Transport. receiveMail searches the inbox by sender and
 * passes each hit to processMessage, which groups bodies by subject and marks each message read
 * and deleted; receiveMail then expunges them. listenMail instead returns an open read-write IMAP
 * folder for the caller to keep.
 */
package com.eldelin.qvatelrecargas.email

import com.sun.mail.imap.IMAPFolder
import com.sun.mail.util.MailConnectException
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Date
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Store
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.search.FromStringTerm

/**
 * Each session built here gets this object as its Authenticator, so any login JavaMail requests
 * uses the constructor's user and password.
 */
class EmailHelper(
    private var user: String,
    private val password: String
) : Authenticator() {

    /**
     * Every branch of init assigns all ten of these settings, so none is read uninitialised.
     */
    private lateinit var inputProtocol: String
    private lateinit var inputHost: String
    private lateinit var inputPort: String

    private lateinit var inputAuth: String
    private lateinit var inputSsl: String

    private lateinit var outputProtocol: String
    private lateinit var outputHost: String
    private lateinit var outputPort: String

    private lateinit var outputAuth: String
    private lateinit var outputSsl: String

    private val inputFolder = "INBOX"

    init {
        if (user.endsWith("@nauta.cu")) {
            configureInputNauta()
            configureOutputNauta()
        } else if (user.endsWith("@gmail.com")) {
            configureInputGmail()
            configureOutputGmail()
        }else if (user.endsWith("@provider.example")) {
            configureInputQvaTel()
            configureOutputQvaTel()
        } else {
            // Unknown domains fall back to the default provider configuration
            configureInputQvaTel()
            configureOutputQvaTel()
        }
    }

    private fun configureInputNauta() {
        inputProtocol = "imap"
        inputHost = "imap.nauta.cu"
        inputPort = "143"

        inputAuth = "true"
        inputSsl = "false"
    }

    private fun configureOutputNauta() {
        outputProtocol = "smtp"
        outputHost = "smtp.nauta.cu"
        outputPort = "25"

        outputAuth = "true"
        outputSsl = "false"
    }

    private fun configureInputGmail() {
        inputProtocol = "imap"
        inputHost = "imap.gmail.com"
        inputPort = "993"

        inputAuth = "true"
        inputSsl = "true"
    }

    private fun configureOutputGmail() {
        outputProtocol = "smtp"
        outputHost = "smtp.gmail.com"
        outputPort = "587"

        outputAuth = "true"
        outputSsl = "true"
    }

    private fun configureInputAol() {
        inputProtocol = "imap"
        inputHost = "imap.aol.com"
        inputPort = "993"

        inputAuth = "true"
        inputSsl = "true"
    }

    private fun configureOutputAol() {
        outputProtocol = "smtp"
        outputHost = "smtp.aol.com"
        outputPort = "465"

        outputAuth = "true"
        outputSsl = "true"
    }

    private fun configureInputQvaTel() {
        inputProtocol = "imap"
        inputHost = "mail.provider.example"
        inputPort = "993"

        inputAuth = "true"
        inputSsl = "true"
    }

    private fun configureOutputQvaTel() {
        outputProtocol = "smtp"
        outputHost = "mail.provider.example"
        outputPort = "587"

        outputAuth = "true"
        outputSsl = "true"
    }

    /**
     * receiveMail and listenMail also pass host and port straight to connect, so the store does
     * not rely on these keys alone.
     */
    private fun setImapProps(): Properties {
        val imapProps = Properties()

        imapProps.setProperty("mail.store.protocol", inputProtocol)
        imapProps.setProperty("mail.$inputProtocol.host", inputHost)
        imapProps.setProperty("mail.$inputProtocol.port", inputPort)

        imapProps["mail.user"] = user
        imapProps["mail.password"] = password

        // Timeouts are in milliseconds, so 20000 gives 20 seconds for connecting and for each
        // read, set under both the imap and imaps names.
        imapProps["mail.imap.timeout"] = 20000.toString()
        imapProps["mail.imap.connectiontimeout"] = 20000.toString()
        imapProps["mail.imaps.timeout"] = 20000
        imapProps["mail.imaps.connectiontimeout"] = 20000

        return imapProps
    }

    private fun setSmtpProps(): Properties {
        val smtpProps = Properties()

        smtpProps.setProperty("mail.transport.protocol", outputProtocol)
        smtpProps.setProperty("mail.host", outputHost)

        smtpProps["mail.$outputProtocol.auth"] = outputAuth
        smtpProps["mail.$outputProtocol.port"] = outputPort
        // outputSsl switches on STARTTLS rather than implicit TLS, so for Gmail the session
        // connects on port 587 and then upgrades the link.
        smtpProps["mail.$outputProtocol.starttls.enable"] = outputSsl

        smtpProps["mail.user"] = user
        smtpProps["mail.password"] = password

        smtpProps["mail.smtp.timeout"] = 20000.toString()
        smtpProps["mail.smtp.connectiontimeout"] = 20000.toString()
        smtpProps["mail.smtps.timeout"] = 20000
        smtpProps["mail.smtps.connectiontimeout"] = 20000

        return smtpProps
    }

    override fun getPasswordAuthentication(): PasswordAuthentication? {
        return PasswordAuthentication(user, password)
    }

    /**
     * Sends with no CC or BCC.
     */
    fun sendMail(subject: String, body: String, sender: String, recipients: String): Boolean {
        return sendMail(subject, body, sender, recipients, null, null)
    }

    /**
     * Returns true once Transport.send completes; any failure while building or sending is printed
     * and reported as false instead of thrown.
     */
    fun sendMail(subject: String, body: String, sender: String, recipients: String, ccRecipients: String?, bccRecipients: String?): Boolean {

        val session = Session.getInstance(setSmtpProps(), this)

        return try {
            val message = MimeMessage(session)
            message.setFrom(InternetAddress(sender))
            message.subject = subject
            message.sentDate = Date()

            // The body is the single text/plain part of a multipart message.
            val multipart = MimeMultipart()

            val messageBody = MimeBodyPart()
            messageBody.setContent(body, "text/plain")

            multipart.addBodyPart(messageBody)
            message.setContent(multipart)

            if (recipients.indexOf(',') > 0)
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients))
            else
                message.setRecipient(Message.RecipientType.TO, InternetAddress(recipients))

            // CC and BCC follow the same comma rule, and a null list adds no header of that type.
            if (ccRecipients != null && ccRecipients.indexOf(',') > 0)
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccRecipients))
            else if (ccRecipients != null)
                message.setRecipient(Message.RecipientType.CC, InternetAddress(ccRecipients))

            if (bccRecipients != null && bccRecipients.indexOf(',') > 0)
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccRecipients))
            else if (bccRecipients != null)
                message.setRecipient(Message.RecipientType.BCC, InternetAddress(bccRecipients))

            Transport.send(message)

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns a map from subject to the bodies of every matching message, and removes those
     * messages from the server. A connection failure is rethrown as a generic Exception after
     * cleanup; any other error is printed and the messages collected so far are returned.
     */
    fun receiveMail(responseEmail: String): Map<String, ArrayList<String>> {

        val session = Session.getInstance(setImapProps(), this)
        var imapStore: Store? = null
        var folderInbox: Folder? = null

        var inbox: HashMap<String, ArrayList<String>> = HashMap()
        var connFailed = false

        try {
            // SSL selects the "imaps" store, e.g. Gmail gets "imaps" on 993 and Nauta plain "imap"
            // on 143.
            val storeProtocol = if (inputSsl != "true") { inputProtocol } else { "${inputProtocol}s" }

            imapStore = session.getStore(storeProtocol)
            imapStore.connect(inputHost, inputPort.toInt(), user, password)

            folderInbox = imapStore.getFolder(inputFolder)

            if (folderInbox == null) {
                "Can't get $folderInbox".let { throw Exception(it) }
            }

            // for read only, pass Folder.READ_ONLY
            folderInbox.open(Folder.READ_WRITE)

            // Matches messages whose From header contains responseEmail as a substring, not only
            // exact addresses.
            val senderTerm = FromStringTerm(responseEmail)

            for (message in folderInbox.search(senderTerm)) {
                inbox = processMessage(message, inbox)
            }

            // Removes every message flagged DELETED, including those just processed; close(true)
            // in finally expunges as well when an earlier step threw.
            folderInbox.expunge()
        } catch (e: MailConnectException) {
            e.printStackTrace()
            connFailed = true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            try {
                // Runs on success and failure alike; a folder or store still null from an early
                // failure is skipped.
                folderInbox?.close(true)
                imapStore?.close()
            } catch (e2: MessagingException) {
                e2.printStackTrace()
            }
        }

        // Thrown only after the finally block has closed the folder and store.
        if (connFailed) {
            "Error getting emails"
                .also { throw Exception(it) }
        }

        return inbox
    }

    @Throws(IOException::class, MessagingException::class)
    fun processMessage(message: Message, result: HashMap<String, ArrayList<String>>): HashMap<String, ArrayList<String>> {

        val subject = message.subject

        var topBody: Part = message

        val content = topBody.content
        if (content is Multipart) {
            topBody = content.getBodyPart(0)
        }

        var body = ""
        val contentType = topBody.contentType

        // Non-plain-text bodies, such as HTML, are stored as an empty string. IMAP servers may give
        // the type in capitals, as in "TEXT/PLAIN".
        if (contentType.startsWith("text/plain", true)) {
            // Decoding uses the platform default charset, since no charset is given to
            // InputStreamReader.
            val inputStream = topBody.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line: String? = reader.readLine()

            while (line != null) {
                body += line
                line = reader.readLine()
            }
            reader.close()
        }

        // Messages sharing a subject accumulate in one list in search order; a null subject is
        // kept under a null key, which HashMap permits.
        if (result.containsKey(subject)) {
            result[subject]?.add(body)
        } else {
            result[subject] = ArrayList()
            result[subject]?.add(body)
        }

        // Set flags to mark read and delete
        message.setFlag(Flags.Flag.SEEN, true)
        message.setFlag(Flags.Flag.DELETED, true)

        return result
    }

    /**
     * On success the caller owns the open folder and its store and must close them. The store is
     * chosen by inputProtocol alone, without the "s" suffix that receiveMail adds for SSL. On
     * failure it tries to close both and returns null, unless closing the folder itself throws.
     */
    fun listenMail(): IMAPFolder? {

        val session = Session.getInstance(setImapProps(), this)
        var imapStore: Store? = null
        var folderInbox: IMAPFolder? = null

        return try {

            imapStore = session.getStore(inputProtocol)
            imapStore.connect(inputHost, inputPort.toInt(), user, password)

            folderInbox = imapStore.getFolder(inputFolder) as IMAPFolder
            folderInbox.open(Folder.READ_WRITE)
            folderInbox
        } catch (e: java.lang.Exception) {
            try {
                folderInbox?.close(true)
                folderInbox = null
                imapStore?.close()
            } catch (e2: MessagingException) {
                e2.printStackTrace()
            } catch (e2: NullPointerException) {
                e2.printStackTrace()
            } catch (e3: IllegalStateException) {
                e3.printStackTrace()
            }

            folderInbox
        }
    }

    @Throws(MessagingException::class)
    private fun sendIdleCommand(inbox: IMAPFolder) {
        inbox.idle()
    }
}
