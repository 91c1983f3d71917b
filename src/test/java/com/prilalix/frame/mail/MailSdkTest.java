/*
 * Sends mail through MailSdk and checks that it arrived by scanning the Maildir that an external
 * SMTP server writes to. A random UUID in the subject lets received() pick out this run's message
 * among older files. It polls up to 50 times with 100 ms pauses, about five seconds, before
 * failing. A second test expects a malformed address to surface as Spring's MailException.
 */
package com.prilalix.frame.mail;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.prilalix.frame.mail.service.MailSdk;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.stream.Stream;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mail.MailException;

@SpringBootTest
class MailSdkTest {
    /**
     * .ci/services.sh 启动的 SMTP 服务器把收到的邮件存入此 Maildir
     */
    private static final Path MAILDIR = Paths.get("/var/lib/frame-mail/new");

    @Autowired
    private MailSdk mailSdk;

    @Test
    void sendsPlainMailFromConfiguredSender() throws Exception {
        // The random part makes the subject unique per run, so stale messages in the Maildir never
        // match.
        String subject = "主题 " + UUID.randomUUID();
        mailSdk.send("user@example.com", subject, "正文");

        MimeMessage mail = received(subject);
        assertThat(mail.getRecipients(Message.RecipientType.TO)).extracting(Object::toString).containsExactly("user@example.com");
        assertThat(mail.getHeader("X-RcptTo")).containsExactly("user@example.com");
        assertThat(mail.getFrom()).extracting(Object::toString).containsExactly("frame@localhost");
        assertThat(mail.getContent().toString().trim()).isEqualTo("正文");
    }

    @Test
    void badAddressFailsWithMailError() {
        assertThatThrownBy(() -> mailSdk.send("a@b@c", "s", "t")).isInstanceOf(MailException.class);
    }

    private MimeMessage received(String subject) throws Exception {
        // A session built from system properties is only used to parse the stored files; nothing
        // is sent through it.
        Session session = Session.getInstance(System.getProperties());
        for (int i = 0; i < 50; i++) {
            try (Stream<Path> files = Files.list(MAILDIR)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    try (InputStream in = Files.newInputStream(file)) {
                        MimeMessage mail = new MimeMessage(session, in);
                        if (subject.equals(mail.getSubject())) {
                            // Parses the body before returning, while the file stream is still
                            // open.
                            mail.getContent();
                            return mail;
                        }
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("SMTP 服务器未收到邮件: " + subject);
    }
}
